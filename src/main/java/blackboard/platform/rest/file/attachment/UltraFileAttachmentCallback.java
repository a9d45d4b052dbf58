/*
 * Hooks that let the shared attachment operations of UltraFileUsageManagerExtension act on one
 * kind of owner. They create and delete the link between the owner and a content system file, and
 * give the course folder paths for regular and embedded attachments.
 */
package blackboard.platform.rest.file.attachment;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;

public interface UltraFileAttachmentCallback
{
  public void setParentContentFolder(Content parentContentFolder);

  /**
   * The string id form is owner-specific and is resolved by the implementation.
   */
  public void deleteFileAssociation(Course course, String attachmentId, boolean removeCSFileIfNoOtherReference) throws PersistenceException;

  public void createToolToFileAssociations(Course course, Resource csFile, String prepareFileName) throws PersistenceException, ValidationException;

  /**
   * Removes the association between a tool and one of its attached files.
   */
  public void deleteFileAssociation(Id courseId, Id toolId, Id parentIdOfResourceLink, String resourceIdOfResourceLink,
      boolean removeCSFileIfNoOtherReference) throws PersistenceException, FileSystemException, IOException;

  public String getToolPath(Course course) throws FileSystemException;

  public String getEmbeddedToolPath(Course course) throws FileSystemException;
}
