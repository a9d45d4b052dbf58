package blackboard.data.course.convert;

import blackboard.data.Identifiable;
import blackboard.persist.FileAttachment;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Gives the conversion of a course access to the files attached to one object of a course tool.
 */
public interface CourseToolFileHandler
{
  /**
   * Loads the files attached to the object that getObject returns.
   */
  public List<FileAttachment> loadFileAttachments() throws PersistenceException;

  public void deleteAttachmentOnlyDataForAllFiles();

  public void deleteAttachmentOnlyDataForOneFile(Id contentFileId);

  public void updateResourceLinksForConvertedFiles(List<FileAttachment> files);

  public boolean supportsFileAttachments();

  /**
   * Declared to throw any exception, so callers must handle every checked failure of the look-up.
   */
  public boolean getUsesPrivateDocumentsForEmbeddedFiles() throws Exception;

  /**
   * The object whose files are handled.
   */
  public Identifiable getObject();
}
