/*
 * Data object for one e-mail address in a materialized list, linked to the list by its id. It
 * implements MaterializedListMember, so e-mail members can be handled alongside other kinds of
 * member.
 */
package blackboard.platform.listmanager;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A member of an e-mail list: an address (table email_list_member).
 */
public class EMailMLMember extends BbObject implements MaterializedListMember
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(EMailMLMember.class);

  /**
   * Starts as Id.UNSET_ID rather than null until the member is linked to a list.
   */
  private Id _mlId = Id.UNSET_ID;
  private String _email;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getMLId()
  {
    return _mlId;
  }

  public void setMLId(Id mlId)
  {
    _mlId = mlId;
  }

  public String getEmail()
  {
    return _email;
  }

  public void setEmail(String email)
  {
    _email = email;
  }
}
