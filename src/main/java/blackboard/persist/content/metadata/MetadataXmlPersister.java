package blackboard.persist.content.metadata;

import blackboard.data.content.metadata.Metadata;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the METADATA element of a content item into a course archive.
 */
public interface MetadataXmlPersister extends Persister
{
  public static final String TYPE = "MetadataXmlPersister";

  /**
   * doc is the document the returned element is created in.
   */
  public Element persist(Metadata metadata, Document doc) throws PersistenceException;
}
