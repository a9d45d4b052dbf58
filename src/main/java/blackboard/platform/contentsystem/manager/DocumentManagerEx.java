/*
 * Declares the extended document-manager contract by combining DocumentManager and
 * IDocumentManagerEx with string-path operations. These operations move content between the local
 * file system, streams and the content system, and load, list, version, move and remove resources.
 * Course-scoped and Id-taking overloads sit beside the plain path forms. SearchDepth is the only
 * type defined here, and it sets how far the two listing methods reach. Failures are declared as
 * FileSystemException, PersistenceException or KeyNotFoundException, depending on the method.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.security.AccessException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface DocumentManagerEx extends DocumentManager, IDocumentManagerEx {
    /**
     * Passed as the depth argument of getDocumentListing and loadCourseResourceListing to choose
     * how far a listing reaches below the given path.
     */
    public static enum SearchDepth {
        TOP,
        INCLUDE_CHILDREN,
        INCLUDE_CHILDREN_AND_CUSTOM;
    }

    void writeToLocalFileSystem(String path, File file) throws FileSystemException;

    void writeToLocalOutputStream(String path, OutputStream stream)  throws FileSystemException;

    /**
     * Unlike the two local writers above, this one takes the name to give the written copy and
     * returns the resulting File instead of writing to a caller-supplied target.
     */
    File writeToLocalTempDir(String path, String fileName)  throws FileSystemException;

    List<String> writeToContentSystem(File file, String path, final boolean isLeaveSource) throws FileSystemException;

    /**
     * Differs from the three-argument overload only by fileName, which lets the caller set the
     * stored name rather than take the source file's own.
     */
    List<String> writeToContentSystem(File bbFile, String path, String fileName, boolean isLeaveSource) throws FileSystemException;

    /**
     * The DuplicateFileHandling argument decides the outcome when the target name already exists,
     * and failures are declared as persistence exceptions rather than FileSystemException.
     */
    ResourceFile createFileFromTemporaryReference(String path, String fileNamefinal, InputStream inputstream,
        final IDocumentManager.DuplicateFileHandling duplicateFileHandling) throws KeyNotFoundException, PersistenceException;

    String writeCourseResourceToContentSystem(final Course course2, final String courseFilesDir,
        final BbFile originalRef, final boolean isDeleteOrigin) throws PersistenceException;

    /**
     * Same as the four-argument form plus isUpdateFileContent; both return a single String and
     * declare only PersistenceException.
     */
    String writeCourseResourceToContentSystem(final Course course, final String courseFilesDir, final BbFile originalRef,
        final boolean isDeleteOrigin, final boolean isUpdateFileContent) throws PersistenceException;

    String writeToContentSystem(String path, InputStream inStream, boolean isLeaveSource) throws FileSystemException;

    Resource getDocument(String path);

    Resource getDocumentWithAdminContext(String path);

    int getCourseHomeDirImmediateChildNum(String courseId, boolean isIncludeFoldersWithHybrid) throws PersistenceException;

    ResourceFolder findOrCreateCourseHomeDirectory(Course course) throws FileSystemException;

    List<Resource> getDocumentListing(String courseFilesPath, SearchDepth depth) throws FileSystemException;

    void copy(String sourcePath, String targetPath, boolean deleteOrgFile) throws FileSystemException;

    /**
     * version selects one revision of the file at path; enableFileVersions and loadAllFileVersions
     * key on the same path.
     */
    public ResourceFile loadFile(String path, int version) throws KeyNotFoundException, PersistenceException;

    void enableFileVersions(String path, boolean enable) throws KeyNotFoundException, PersistenceException;
    public List<ResourceFile> loadAllFileVersions(String path) throws KeyNotFoundException, PersistenceException;

    public void removeFile(String path, int version) throws KeyNotFoundException, PersistenceException;
    /**
     * The version is a boxed Integer, unlike the int taken by loadFile and removeFile, so a caller
     * can pass null here; recurse and AccessException appear only on this remover.
     */
    void removeResource(String path, Integer version, boolean recurse) throws KeyNotFoundException, PersistenceException, AccessException;

    /**
     * These two overloads take no DuplicateFileHandling argument, unlike the
     * ParentFolderIfNotExist variants below; the three-argument form returns a list, the
     * two-argument form a single String.
     */
    List<String> writeToContentSystemWithAutomaticRename(File bbFile, String path, String fileName) throws FileSystemException;
    String writeToContentSystemWithAutomaticRename(File bbFile, String path) throws FileSystemException;

    List<String> writeToContentSystemAndCreateParentFolderIfNotExist(File sourceFile, String sourcePath, String displayName,
                                                                     IDocumentManager.DuplicateFileHandling handling)
            throws FileSystemException, PersistenceException;

    public List<String>
    writeToContentSystemAndCreateParentFolderIfNotExist(String fromPath, String fromFileName, String targetFolder,
                                                        IDocumentManager.DuplicateFileHandling duplicateHandling) throws FileSystemException, PersistenceException;

    public void move(String from, String destination, final IDocumentManager.DuplicateFileHandling duplicateHandling, boolean throwErrIfMissingSrc)
            throws KeyNotFoundException, PersistenceException;

    /**
     * Adds keepOrgFolder to the four-argument move; in both, throwErrIfMissingSrc chooses whether
     * a missing source is reported as an error.
     */
    public void move(String from, String destination, final IDocumentManager.DuplicateFileHandling duplicateHandling, boolean throwErrIfMissingSrc,
            final boolean keepOrgFolder) throws KeyNotFoundException, PersistenceException;

    boolean resourceExists(String path) throws PersistenceException;

    boolean resourceExists(Course course, String displayName) throws PersistenceException;

    Resource loadResource(String curProjectPath, Id currPageId) throws PersistenceException;

    Resource loadCourseResource(Course course, String path) throws PersistenceException;

    /**
     * Accepts any number of paths through varargs and declares plain Exception, so callers must
     * catch broadly.
     */
    void removeCourseContent(final String... courseContents) throws Exception;

    boolean isEmptyDirectory(final String absSourcePathName) throws Exception;

    ResourceFolder findOrCreateFolderPath(Course targetCourse, String courseFilesDirectory) throws PersistenceException;

    boolean isCourseHomeDirEmpty(String homePath, boolean isGetAllFiles) throws PersistenceException;


    /**
     * Course-scoped counterpart of getDocumentListing that takes a Course and relPath instead of
     * one full path, with the same SearchDepth choices.
     */
    List<Resource>
	loadCourseResourceListing(Course course, String relPath, SearchDepth depth) throws KeyNotFoundException, FileSystemException, PersistenceException;
}
