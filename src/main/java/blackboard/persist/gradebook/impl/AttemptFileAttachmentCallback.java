/*
 * Links file attachments on a student attempt to attempt-file records and the content system.
 * Adding a file saves a student attempt file under the attempt, keyed by the resource's permanent
 * id and link name. Removing a file loads one resource link, or every link under a parent in a
 * course. For each link it deletes the matching attempt file record, unregisters the link and, if
 * requested, asks the link manager to remove the file when no link exists. The tool path is the
 * student attempt directory for the course and attempt given at construction.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.gradebook.ext.AttemptFileDbPersister;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.AttemptFileUtil;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.rest.file.attachment.UltraFileAttachmentCallback;
import blackboard.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Receives events when a FileAttachment is added to or removed from an attempt.
 */
public class AttemptFileAttachmentCallback  implements UltraFileAttachmentCallback {

    private Id _attemptId;

    private Id _courseId;

    /**
     * Leaves _attemptId null, and the attempt-scoped calls below pass it on unchanged.
     */
    protected AttemptFileAttachmentCallback(Id courseId) {
        _courseId = courseId;
    }
    public AttemptFileAttachmentCallback(Id courseId, Id attemptId) {
        this(courseId);
        _attemptId = attemptId;
    }

    @Override
    public void setParentContentFolder(Content parentContentFolder) {
        // not using this for Attempt Files
    }

    @Override
    public void createToolToFileAssociations(Course course, Resource csFile, String linkName) throws PersistenceException, ValidationException {
        // The attempt file stores the resource's permanent id, not the link id, so later lookups
        // go through the resource.
        AttemptFileUtil.saveStudentAttemptFile(_attemptId, linkName, csFile.getPermanentId());
    }

    @Override
    public void deleteFileAssociation(Course course, String resourceLinkId, boolean removeCSFileIfNoOtherReference) throws PersistenceException {
        CSResourceLink resourceLink =
            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().loadResourceLinkById(resourceLinkId);
        handleDeleteFileAssociation(removeCSFileIfNoOtherReference, resourceLink);
    }

    private void handleDeleteFileAssociation(boolean removeCSFileIfNoOtherReference, CSResourceLink resourceLink)
                    throws KeyNotFoundException, PersistenceException {
        // The id URL is resolved once, before any deletion, and reused by both the unregister and
        // the optional file removal.
        String xythosIdUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager().getXythosIdUrl(resourceLink.getResourceId());

        // The attempt file record is deleted before the link is unregistered. If the delete
        // throws, the link stays registered and the file is kept.
        deleteFileReferences(resourceLink);
        ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLink(resourceLink.getParentId(), xythosIdUrl);
        if (removeCSFileIfNoOtherReference)
        {
          ContentSystemServiceExFactory.getInstance().getResourceLinkManager().removeFileIfNoLinkExists(xythosIdUrl);
        }
    }

    @Override
    public void deleteFileAssociation(Id courseId, Id bbToolId, Id parentIdOfResourceLink, String resourceIdOfResourceLink, boolean removeCSFileIfNoOtherReference)
                    throws PersistenceException, FileSystemException, IOException {

       // Uses the courseId argument rather than the constructor's course. An empty result deletes
       // nothing, and each link is handled with the same removal flag.
       List<CSResourceLink> resourceLinks = ContentSystemServiceExFactory.getInstance().getResourceLinkManager().getResourceLinksByCourseIdAndParentId(courseId, parentIdOfResourceLink);

       for (CSResourceLink resourceLink : resourceLinks) {
          handleDeleteFileAssociation(removeCSFileIfNoOtherReference, resourceLink);
       }

    }

    @Override
    public String getToolPath(Course course) throws FileSystemException {
        try {
            // The course argument is not used; the path comes only from the constructor's course
            // and attempt. Any failure, checked or not, reaches callers as a RuntimeException.
            File dir = getDirectory();

            String link = ContentSystemServiceExFactory.getInstance().getNavigationManager().getToolSpecificRelativeCsPath(dir.getAbsolutePath());
            return link;
        }
        catch (Exception fse) {
            throw new RuntimeException(fse);
        }
    }

    @Override
    public String getEmbeddedToolPath(Course course) throws FileSystemException {
        return null;
    }

    /**
     * The link's resource id is passed as the file-name filter, so a match requires the stored
     * name to equal that id.
     */
    protected void deleteFileReferences(CSResourceLink resourceLink) throws KeyNotFoundException, PersistenceException {
        // look up the student attempt files by resource id and delete the first one found
        List<AttemptFile> attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptIdFileTypeAndFileName(
                        _attemptId, AttemptFile.FileType.STUDENT, resourceLink.getResourceId());
        // Only the first match is deleted; any other records with the same name stay in place.
        if (CollectionUtils.notEmpty(attemptFiles )) {
            AttemptFileDbPersister.Default.getInstance().deleteById(attemptFiles.get(0).getId());
        }
    }

    protected File getDirectory() {
        // The cast requires the manager registered for the gradable item data type to be a
        // GradebookFileManager; any other type throws ClassCastException.
        GradebookFileManager gradebookFileManager = (GradebookFileManager)FileSystemServiceFactory.getInstance().getFileManager(GradableItem.DATA_TYPE);
        try {
            File dir = gradebookFileManager.getAttemptDirectory(_courseId, _attemptId, AttemptFile.FileType.STUDENT);
            return dir;
        }
        catch (FileSystemException fse) {
           throw new RuntimeException(fse);
       }
    }
}
