/*
 * Plain holder for a list definition id, its member count and whether it can be refreshed; it is
 * not a BbObject, so it has no persistence type.
 */
package blackboard.platform.listmanager;

import blackboard.persist.Id;

/**
 * The number of members of a list definition's latest materialized list.
 */
public class ListDefinitionMemberCount
{
  private Id _listDefId;
  /**
   * An Integer, so a count that was never computed can be null rather than zero.
   */
  private Integer _memberCount;
  private boolean _refreshable;

  public Id getListDefId()
  {
    return _listDefId;
  }

  public void setListDefId(Id listDefId)
  {
    _listDefId = listDefId;
  }

  public Integer getMemberCount()
  {
    return _memberCount;
  }

  public void setMemberCount(Integer memberCount)
  {
    _memberCount = memberCount;
  }

  public boolean getRefreshable()
  {
    return _refreshable;
  }

  public void setRefreshable(boolean refreshable)
  {
    _refreshable = refreshable;
  }
}
