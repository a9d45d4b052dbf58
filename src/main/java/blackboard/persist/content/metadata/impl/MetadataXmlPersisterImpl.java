package blackboard.persist.content.metadata.impl;

import blackboard.data.content.metadata.Metadata;
import blackboard.persist.content.metadata.MetadataXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetadataXmlPersisterImpl extends BaseXmlPersister implements MetadataXmlPersister
{
  /**
   * Copies the element read from the archive, or writes an empty METADATA element.
   */
  @Override
  public Element persist(Metadata metadata, Document doc)
  {
    // Metadata with no element, such as one not read from an archive, is written as an empty
    // METADATA element.
    if (metadata.getElement() == null)
    {
      // The new element is created by doc but not appended to it.
      return doc.createElement("METADATA");
    }
    // A node owned by another document cannot be inserted into doc. importNode with true makes a
    // deep copy owned by doc and leaves the stored element untouched, and importing an Element
    // yields an Element, so the cast holds.
    return (Element) doc.importNode(metadata.getElement(), true);
  }
}
