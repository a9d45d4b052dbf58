/*
 * Implements the attachment callback for files owned by one course Content item. It creates
 * content-file links to content system resources, removes those links, and builds the course-files
 * folder paths for regular and embedded files. The Content is fixed at construction. Both path
 * methods resolve a Location for that content within the current request context before asking the
 * navigation manager for the folder path.
 */
package blackboard.platform.rest.file.attachment;

import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.content.ContentFileHelper;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.Location;
import blackboard.platform.rest.content.ContentFileLocationExtensionFactory;

import java.io.IOException;

public class UltraAttachmentToContentCallback implements UltraFileAttachmentCallback
{
  protected Content              _content;
  protected Content              _parentContentFolder;

  public UltraAttachmentToContentCallback(Content content)
  {
    _content = content;
  }

  @Override
  public void setParentContentFolder(Content parentContentFolder)
  {
    _parentContentFolder = parentContentFolder;
  }

  @Override
  public void createToolToFileAssociations(Course course, Resource csFile, String linkName) throws PersistenceException, ValidationException
  {
    // The stored link is the content system's id URL built from the resource's permanent id. It is
    // recorded as a LINK action with CS storage, together with the file size.
    String xythosIdUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager().getXythosIdUrl(csFile.getPermanentId());
    CourseContentManagerFactory.getInstance().createContentFile(_content, xythosIdUrl,
        linkName, csFile.getFileSize(),
        ContentFile.Action.LINK, AbstractContentFile.StorageType.CS);
  }

  @Override
  public void deleteFileAssociation(Course course, String attachmentId, boolean removeCSFileIfNoOtherReference) throws PersistenceException
  {
    // attachmentId must be the external string form of a ContentFile id.
    Id removeId = Id.generateId(ContentFile.DATA_TYPE, attachmentId);
    try
    {
      ContentFileHelper.removeContentFile(course.getId(), _content.getId(), removeId, null, removeCSFileIfNoOtherReference);
    }
    catch (IOException | FileSystemException e)
    {
      // IO and file-system failures are wrapped so this overload declares only
      // PersistenceException, as the interface requires.
      throw new PersistenceException("Failled to delete content file", e);
    }
  }

  @Override
  public void deleteFileAssociation(Id courseId, Id bbToolId, Id parentIdOfResourceLink, String resourceIdOfResourceLink, boolean removeCSFileIfNoOtherReference) throws PersistenceException, FileSystemException, IOException
  {
    // The parent id of the resource link is passed as the content-file id to the string-based
    // overload.
    Course course = CourseManagerFactory.getInstance().getCourse(courseId);
    deleteFileAssociation(course, parentIdOfResourceLink.toExternalString(), removeCSFileIfNoOtherReference);
  }

  @Override
  public String getToolPath(Course course) throws FileSystemException
  {
    try
    {
      Location location = getFileLocation();
      return ContentSystemServiceExFactory.getInstance().getNavigationManager().buildCourseFilesToolSpecificFolderPath(location);
    }
    catch (UnsetContextException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getEmbeddedToolPath(Course course) throws FileSystemException
  {
    try
    {
      Location location = getFileLocation();
      return ContentSystemServiceExFactory.getInstance().getNavigationManager().buildCourseFilesEmbeddedToolSpecificFolderPath(location);
    }
    catch (UnsetContextException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Needs a non-null content and a current context with a request. A null content fails fast with
   * IllegalArgumentException, which passes through uncaught. Persistence, service and IO errors
   * are rethrown as RuntimeException.
   */
  protected Location getFileLocation()
  {
    Location location = null;
    try
    {
      if (_content == null)
      {
        throw new IllegalArgumentException("The content is invalid.");
      }

      Context context = ContextManagerFactory.getInstance().getContext();
      location = ContentFileLocationExtensionFactory.getInstance().getLocationObject(_content, context, context.getRequest());
    }
    catch (PersistenceException | BbServiceException | IOException e)
    {
      throw new RuntimeException(e);
    }
    return location;
  }
}
