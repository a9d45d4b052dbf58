package blackboard.data.content.metadata;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

import org.w3c.dom.Element;

/**
 * The descriptive metadata of a content item as read from a course archive (its METADATA
 * element), kept as it was so it is written back unchanged.
 */
public class Metadata extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(Metadata.class);

  /**
   * Transient, so it is not serialized: a deserialized copy returns null from getElement until the
   * element is set again.
   */
  private transient Element _element;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Element getElement()
  {
    return _element;
  }

  public void setElement(Element element)
  {
    _element = element;
  }
}
