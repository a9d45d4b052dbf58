/*
 * Plain holder pairing a materialized list id with its member count.
 */
package blackboard.platform.listmanager;

import blackboard.persist.Id;

/**
 * The number of members of a materialized list.
 */
public class MaterializedListMemberCount
{
  private Id _materializedListId;
  /**
   * An Integer rather than an int, so a missing count stays null instead of reading as zero.
   */
  private Integer _memberCount;

  public Id getMaterializedListId()
  {
    return _materializedListId;
  }

  public void setMaterializedListId(Id materializedListId)
  {
    _materializedListId = materializedListId;
  }

  public Integer getMemberCount()
  {
    return _memberCount;
  }

  public void setMemberCount(Integer memberCount)
  {
    _memberCount = memberCount;
  }
}
