package blackboard.data.discussionboard;

import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

@PublicAPI
@Prerelease
public class MessageLabel extends BbObject
{
  private static final long serialVersionUID = 535719338841882553L;

  public static final DataType DATA_TYPE = new DataType(MessageLabel.class);

  public MessageLabel()
  {
    // A new label has no parent, so validate() rejects it until setParentMsgId is called. The
    // label value starts as the string "1".
    _bbAttributes.setId("ParentMsgId", Id.UNSET_ID);
    _bbAttributes.setString("Label", "1");
  }

  public Id getParentMsgId()
  {
    return _bbAttributes.getSafeId("ParentMsgId");
  }

  public void setParentMsgId(Id iParentMsgId)
  {
    _bbAttributes.setId("ParentMsgId", iParentMsgId);
  }

  public String getLabel()
  {
    return _bbAttributes.getSafeString("Label");
  }

  public void setLabel(String label)
  {
    _bbAttributes.setString("Label", label);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  @Override
  public void validate() throws ValidationException
  {
    // Warnings are collected first and thrown together, so a caller sees every missing field at
    // once.
    ValidationException ve = new ValidationException();

    if (getParentMsgId() == null || getParentMsgId() == Id.UNSET_ID)
    {

      ve.addWarning(new ValidationWarning("Required field not set.", "Message Label parent Id not set"));
    }

    if (getLabel() == null)
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "Message Label value not set"));
    }

    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  /**
   * The getter is named by string, so renaming getParentMsgId breaks this filter.
   */
  public static final ListFilter createMessageIdFilter(Id parentMsgId)
  {
    return new GenericFieldFilter("getParentMsgId", MessageLabel.class, parentMsgId, ListFilter.Comparison.EQUALS);
  }
}
