package blackboard.platform.rest.data;

import blackboard.platform.rest.util.RawText;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * One part of a BbML document: a block of text or a file; its type names which.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = BbMLTextPart.class, name = BbMLTextPart.TYPE_NAME),
                @JsonSubTypes.Type(value = BbMLFilePart.class, name = BbMLFilePart.TYPE_NAME) })
public abstract class BbMLPart
{
  // Subclasses set this in their constructors. Jackson writes it as the "type" property and picks
  // the subclass by it on reading, so it must equal the registered subtype name.
  protected RawText _type;
  private RawText _id;

  public RawText getType()
  {
    return _type;
  }

  public void setType(RawText type)
  {
    _type = type;
  }

  public RawText getId()
  {
    return _id;
  }

  public void setId(RawText id)
  {
    _id = id;
  }

  /**
   * @return the data-bbid attribute of the part's element, or an empty string when it has no id.
   */
  @JsonIgnore
  protected String getIdPersistenceString()
  {
    String id = RawText.safeGetRawText(_id);
    // A null or empty id gives "", so no attribute is written. Callers supply the space before it
    // themselves.
    return StringUtil.isEmpty(id) ? "" : BbMLUtil.BBML_ID_ATTRIBUTE + "=\"" + id + "\"";
  }

  /**
   * @return the part as it is stored in the BbML text.
   */
  public abstract String toPersistenceString() throws JsonProcessingException;
}
