package blackboard.persist.content.metadata;

import blackboard.data.content.metadata.Metadata;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import org.w3c.dom.Element;

/**
 * Reads the METADATA element of a content item in a course archive.
 */
public interface MetadataXmlLoader extends Loader
{
  public static final String TYPE = "MetadataXmlLoader";

  /**
   * Gets the METADATA element of one content item.
   */
  public Metadata load(Element element) throws PersistenceException;
}
