package blackboard.platform.rest.file.attachment;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.rest.file.FileAttachmentsTORest;
import blackboard.platform.rest.util.SingleFileTORest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implementations are looked up by extension point, so this interface's signatures bind every
 * registered implementation.
 */
public interface UltraFileUsageManagerExtension
{
  /**
   * Extension point id; it must match the registration exactly or no implementation is found.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.ultraFileUsageManagerExtension";

  /**
   * Save a file attachment to course files file storage
   * 
   * @param course
   *          that the attachment is associated with
   * @param fileAttachments
   *          to be or already saved as csfile
   * @param callback
   *          instance for this type
   * @throws Exception
   */
  public void saveCourseFilesFileAttachment(Course course, FileAttachmentsTORest fileAttachments, UltraFileAttachmentCallback callback) throws Exception;

  /**
   * Save a file attachment to private document file storage
   * 
   * @param course
   *          that the attachment is associated with
   * @param fileAttachments
   *          to be or already saved as csfile
   * @param callback
   *          instance for this type
   * @param ownerId
   * @throws Exception
   */
  public void savePrivateDocFileAttachment(Course course, FileAttachmentsTORest fileAttachments, UltraFileAttachmentCallback callback, Id ownerId)
      throws Exception;

  /**
   * Get the attachment file copied under tmp fs storage
   * 
   * @param directory
   * @param attachmentFileName
   * @return BbFile
   * @throws BbSecurityException
   */
  public BbFile getTempFile(String directory, String attachmentFileName) throws BbSecurityException;

  /**
   * Get the attachment file copied under tmp fs storage
   * 
   * @param attachmentFileName
   * @return BbFile
   * @throws BbSecurityException
   * @throws PersistenceException
   */
  public BbFile getTempFileFromGuestSessionStorage(String attachmentFileName) throws BbSecurityException, PersistenceException;

  /**
   * Returns the file location in the guest session storage
   * 
   * @param attachmentFileName
   */
  public String getTempFileLocationFromGuestSessionStorage(String attachmentFileName);

  /**
   * 
   * Create a file with the content in guest tmp storage.
   * 
   * @param attachmentFilename
   * @param content
   * @return the location of the file saved in guest session storage
   * @throws BbServiceException
   * @throws IOException
   * @throws PersistenceException
   */
  public String createTempFileToGuestSessionStorage(String attachmentFilename, InputStream content) throws BbServiceException, IOException,
      PersistenceException;

  /**
   * Returns a safe form of the given file name.
   */
  public String getSafeFileName(String value);

  /**
   * Deletes the attachments linked to the given parents of resource links.
   */
  public void deleteAllAttachments(Id courseId, Id toolId, List<ParentOfResourcelink> parentOfResourceLinks, UltraFileAttachmentCallback callback) throws PersistenceException, FileSystemException, IOException;

  /**
   * Returns the attached content system file for the given file id.
   */
  public ResourceFile getAttachedCSFile(Course course, String fileIdOfToDeleteFileInfo, UltraFileAttachmentCallback callback) throws FileSystemException, PersistenceException;

  /**
   * Returns the embedded content system file for the given file id.
   */
  public ResourceFile getEmbeddedCSFile(Course course, String fileIdOfToDeleteFileInfo, UltraFileAttachmentCallback callback) throws FileSystemException, PersistenceException;

  /**
   * Adds a file attachment to the given parent.
   * 
   * @param course
   *          that the attachment is associated with
   * @param callback
   *          instance for this type
   * @param isEmbeddedFile
   * @param targetParentId
   * @param bbFile
   *          the new file
   * @param fileName
   * @param duplicateHandling
   * @throws Exception
   */
  public void addAttachment(Course course, UltraFileAttachmentCallback callback, boolean isEmbeddedFile, Id targetParentId, BbFile bbFile, String fileName, IDocumentManager.DuplicateFileHandling duplicateHandling) throws Exception;

  /**
   * create a CS file
   * 
   * @param bbFile
   * @param fileName
   * @param destinationFolder
   * @param duplicateFileHandling
   * @return the created {@link Resource}
   * @throws FileSystemException
   * @throws PersistenceException
   */
  public Resource createCsFile(BbFile bbFile, String fileName, String destinationFolder, IDocumentManager.DuplicateFileHandling duplicateFileHandling)
      throws FileSystemException, PersistenceException;

  /**
   * Moves the given file attachments to the given course.
   */
  public void moveFileAttachments(Course newCourse, List<SingleFileTORest> fileAttachmentTORest, UltraFileAttachmentCallback callback) throws FileSystemException, PersistenceException;

}
