package blackboard.persist.content;

import blackboard.data.content.UploadedFile;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an uploaded file as a FILE element of a course archive (read back by
 * {@link UploadedFileXmlLoader}).
 */
public interface UploadedFileXmlPersister extends Persister
{
  public static final String TYPE = "UploadedFileXmlPersister";

  /**
   * Returns the element built for the file; doc is the document it is created in.
   */
  public Element persist(UploadedFile file, Document doc) throws PersistenceException;
}
