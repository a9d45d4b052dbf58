/*
 * Turns a METADATA element into a Metadata object by storing the element on it without reading its
 * children.
 */
package blackboard.persist.content.metadata.impl;

import blackboard.data.content.metadata.Metadata;
import blackboard.persist.content.metadata.MetadataXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;

import org.w3c.dom.Element;

public class MetadataXmlLoaderImpl extends BaseXmlLoader implements MetadataXmlLoader
{
  @Override
  public Metadata load(Element element)
  {
    Metadata metadata = new Metadata();
    // No parsing takes place here, so a malformed element surfaces only when the stored element is
    // used.
    metadata.setElement(element);
    return metadata;
  }
}
