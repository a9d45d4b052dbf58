/*
 * Adapts one course content item to the course-tool file handler contract. Conversion code can use
 * it to load the item's content files as attachments, delete their attachment rows all at once or
 * one at a time, and move their resource links under a parent id. The content and the parent id
 * are set and checked once in the constructor, and every method reads them. Deletion failures are
 * logged and not thrown, while a failure to load files propagates as a PersistenceException.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.Identifiable;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.convert.CourseToolFileHandler;
import blackboard.persist.FileAttachment;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.filesystem.Location;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.content.ContentFileLocationExtensionFactory;
import blackboard.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ContentFileHandlerImpl implements CourseToolFileHandler
{

    private Content _content;
    private Id _parentIdOfResourceLinks;

    public ContentFileHandlerImpl(Content content, Id parentIdOfResourceLinks)
    {
        // Rejects null content, content without a valid persisted id, and an invalid parent id, so
        // the other methods can use both ids without checking them again.
        if (null == content || !Id.isValidPkId(content.getId()) || !Id.isValidPkId(parentIdOfResourceLinks))
        {
            throw new IllegalArgumentException("Invalid content object passed in to ContentFileHandlerImpl constructor.");
        }
        _content = content;
        _parentIdOfResourceLinks = parentIdOfResourceLinks;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * blackboard.data.course.convert.CourseToolFileHandler#loadFileAttachments
     * ()
     */
    @Override
    public List<FileAttachment> loadFileAttachments() throws PersistenceException
    {
        // Stays null when the content has no files, so callers get null rather than an empty list
        // and must check for it.
        List<FileAttachment> fileAttachments = null;
        CourseContentManager crsContentMgr = CourseContentManagerFactory.getInstance();

        List<ContentFile> contentFiles = crsContentMgr.loadContentFiles(_content.getId());
        if (CollectionUtils.notEmpty(contentFiles))
        {
            fileAttachments = new ArrayList<FileAttachment>();
            // Copies the manager's ContentFile entries into a new list typed as FileAttachment, so
            // changing the returned list does not change the manager's list.
            fileAttachments.addAll(contentFiles);
        }
        return fileAttachments;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * blackboard.data.course.convert.CourseToolFileHandler#deleteAttachmentOnlyDataForAllFiles
     * ()
     */
    @Override
    public void deleteAttachmentOnlyDataForAllFiles()
    {
        try
        {
            // Removes the content-file rows for the whole item by content id. A
            // PersistenceException is logged and swallowed, so the caller cannot tell that the
            // delete failed.
            ContentFileDbPersister.Default.getInstance().deleteByContentIdWithoutUnregisteringResourceLinks(_content.getId());
        }
        catch (PersistenceException pe)
        {
            LogServiceFactory.getInstance().logError("Could not delete the attachment-only data for attachments associated to content with id: " + _content.getId(), pe);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * blackboard.data.course.convert.CourseToolFileHandler#deleteAttachmentOnlyDataForOneFile
     * (blackboard.persist.Id)
     */
    @Override
    public void deleteAttachmentOnlyDataForOneFile(Id contentFileId)
    {
        try
        {
            // Deletes a single content-file row by its own id, not by content id. As with the bulk
            // delete, a failure is only logged.
            ContentFileDbPersister.Default.getInstance().deleteById(contentFileId, false, null);
        }
        catch (PersistenceException pe)
        {
            LogServiceFactory.getInstance().logError("Could not delete the attachment-only data for content file with id: " + contentFileId, pe);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * blackboard.data.course.convert.CourseToolFileHandler#updateResourceLinksForConvertedFiles()
     */
    @Override
    public void updateResourceLinksForConvertedFiles(List<FileAttachment> files)
    {
        // A null or empty list does nothing, which covers the null that loadFileAttachments
        // returns when there are no files.
        if (CollectionUtils.notEmpty(files))
        {
            ResourceLinkManager docManager = ContentSystemServiceExFactory.getInstance().getResourceLinkManager();
            for (FileAttachment file : files)
            {
                // Makes one call per file, re-parenting that file id's resource links within the
                // content's course to the id given at construction. Nothing is caught here, so an
                // exception stops the loop and leaves earlier files already updated.
                docManager.updateParentIdOfResourceLinks(_content.getCourseId(), file.getId(), _parentIdOfResourceLinks);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * blackboard.data.course.convert.CourseToolFileHandler#supportsFileAttachments
     * ()
     */
    @Override
    public boolean supportsFileAttachments()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * blackboard.data.course.convert.CourseToolFileHandler#getUsesPrivateDocumentsForEmbeddedFiles
     * ()
     */
    @Override
    public boolean getUsesPrivateDocumentsForEmbeddedFiles() throws Exception
    {
        // The location is resolved from the content, the current context and its request, and any
        // failure propagates to the caller as an Exception.
        Context context = ContextManagerFactory.getInstance().getContext();
        Location location = ContentFileLocationExtensionFactory.getInstance()
                .getLocationObject(_content, context, context.getRequest());
        return location.getUsesPrivateDocumentsForEmbeddedFiles();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * blackboard.data.course.convert.CourseToolFileHandler#getObject()
     */
    @Override
    public Identifiable getObject()
    {
        // Returns the same content instance passed to the constructor.
        return _content;
    }
}
