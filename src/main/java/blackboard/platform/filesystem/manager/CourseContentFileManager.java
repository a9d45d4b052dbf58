/*
 * Resolves directories and web paths for course content items and for staff information entries.
 * The overloads taking an Id load the Course through getCourseObject, then hand off to the
 * overloads taking a Course or a course-id string. Those append content/<contentId> to the course
 * file manager's paths. Staff information uses staffinformation/<staffInfoId> under the course web
 * root. Failures from Id-based lookups are wrapped in a FileSystemException with key
 * filesys.err.dir.content.
 */
package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.StringUtil;

import java.io.File;

@PublicAPI
public class CourseContentFileManager extends AbstractFileManager {
    /**
     * Any exception from loading the course or from building the path ends up as a
     * FileSystemException.
     */
    public String getWebRootDirectory(Id crsId, Id contentId) throws FileSystemException {
        try {
            Course crs = getCourseObject(crsId);
            String path = getWebRootDirectory(crs, contentId);
            return path;
        } catch (Exception e) {
            String errMsg = buildMessage("filesys.err.dir.content");
            throw new FileSystemException(errMsg, e);
        }
    }

    public String getWebRootDirectory(Course crs, Id contentId) {
        // Delegates using the course's string courseId, so this path never depends on the course's
        // Id.
        return getWebRootDirectory(crs.getCourseId(), contentId);
    }

    public String getWebRootDirectory(String courseId, Id contentId) {
        StringBuilder webContentDir = new StringBuilder();
        // "content" is appended with no separator of its own, so the result is well formed only
        // when the course web root ends in '/'.
        webContentDir.append(getCourseFileManager().getWebRootDirectory(courseId));
        webContentDir.append("content");
        webContentDir.append('/');
        webContentDir.append(contentId.toExternalString());
        webContentDir.append('/');
        return webContentDir.toString();
    }

    public File getRootDirectory(Id crs, Id contentId) throws FileSystemException {
        // Rejects an unset content id, or a null or unset course Id, before the course is loaded.
        // The course is loaded only to obtain its courseId string.
        if (!contentId.isSet() || crs == null || !crs.isSet()) {
            throw new FileSystemException("Content doesn't exist or isn't persisted.");
        }
        try {
            Course course = getCourseObject(crs);
            return getRootDirectory(course.getCourseId(), contentId);
        } catch (Exception e) {
            String errMsg = buildMessage("filesys.err.dir.content");
            throw new FileSystemException(errMsg, e);
        }
    }

    public File getRootDirectory(String courseId, Id contentId) throws FileSystemException {
        File result = null;
        // The string form checks for an empty courseId where the other forms check whether the Id
        // is set.
        if (!contentId.isSet() || StringUtil.isEmpty(courseId)) {
            throw new FileSystemException("Content doesn't exist or isn't persisted.");
        }
        result = new File(getCourseFileManager().getRootDirectory(courseId), "content");
        result = new File(result, contentId.toExternalString());

        return result;
    }

    public File getRootDirectory(Course crs, Id contentId) throws FileSystemException {
        File result = null;
        // The Course form checks the Course object's own Id. It then passes the Course, not its
        // string id, to the course file manager.
        if (!contentId.isSet() || crs == null || !crs.getId().isSet()) {
            throw new FileSystemException("Content doesn't exist or isn't persisted.");
        }
        result = new File(getCourseFileManager().getRootDirectory(crs), "content");
        result = new File(result, contentId.toExternalString());

        return result;
    }

    /**
     * @return *Staff Information* repository path for a course
     * @param courseId {@link Id} of the course
     * @param staffInfoId {@link Id} of the staff information
     */
    public File getStaffInfoDirectory(Id courseId, Id staffInfoId) throws FileSystemException {
        // The web path, <course web root>staffinformation/<id>/, is reused as a path relative to
        // the VI data directory, so the on-disk and web layouts must match.
        String strStaffInfoDir = getWebStaffInfoDirectory(courseId, staffInfoId);
        return new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), strStaffInfoDir);
    }

    /**
     * Build web Staff Information Directory path with VI-data directory relative path(without
     * Blackboard.home)
     * 
     * @param courseId
     * @param staffInfoId
     * @return
     * @throws FileSystemException
     */
    public String getWebStaffInfoDirectory(Id courseId, Id staffInfoId) throws FileSystemException {
        StringBuilder webContentDir = new StringBuilder();
        try {
            Course course = getCourseObject(courseId);
            // The course web root is resolved from the loaded Course, and any lookup failure is
            // wrapped with the content error key.
            webContentDir.append(getCourseFileManager().getWebRootDirectory(course));
            webContentDir.append("staffinformation");
            webContentDir.append('/');
            webContentDir.append(staffInfoId.toExternalString());
            webContentDir.append('/');
        } catch (Exception e) {
            String errMsg = buildMessage("filesys.err.dir.content");
            throw new FileSystemException(errMsg, e);
        }

        return webContentDir.toString();
    }// getWebStaffInfoDirectory
}
