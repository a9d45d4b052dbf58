/*
 * Carries one recipient row: the list it belongs to, plus the user, course and e-mail address that
 * describe it. Each of these can be set and read, and every instance reports the shared DATA_TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.listmanager.Recipient;

/**
 * A stored recipient of a recipient list (table deployment_recipient).
 */
public class RecipientImpl extends BbObject implements Recipient
{
  private static final long serialVersionUID = 1L;

  /**
   * One DataType for the whole class, built from RecipientImpl.class and returned by every
   * instance's getDataType.
   */
  public static final DataType DATA_TYPE = new DataType(RecipientImpl.class);

  /**
   * Id of the recipient list this recipient belongs to.
   */
  private Id _parentListId;
  private Id _userId;
  private Id _courseId;
  private String _emailAddress;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getParentListId()
  {
    return _parentListId;
  }

  public void setParentListId(Id parentListId)
  {
    _parentListId = parentListId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public String getEmailAddress()
  {
    return _emailAddress;
  }

  public void setEmailAddress(String emailAddress)
  {
    _emailAddress = emailAddress;
  }
}
