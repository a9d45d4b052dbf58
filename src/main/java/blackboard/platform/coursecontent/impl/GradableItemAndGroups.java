package blackboard.platform.coursecontent.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradebookManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A data class to encapsulate Groups assigned to an attendance gradable item.
 */
public class GradableItemAndGroups
{
  /**
   * Attendance gradable item id.
   */
  private Id _gradableItemId;

  /**
   * Group ids to sync
   */
  private List<Id> _groupIds = new ArrayList<Id>();

  /**
   * Constructor.
   *
   * @param gradableItemId attendance gradable item id
   */
  public GradableItemAndGroups(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  /**
   * Add groupId
   *
   * @param groupId
   */
  public void addGroupId(Id groupId)
  {
    _groupIds.add(groupId);
  }

  /**
   * Get gradable item id
   *
   * @return  gradable item id
   */
  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  /**
   * Set gradable item id
   *
   * @param gradableItemId
   */
  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  /**
   * Get group ids
   *
   * @return groupIds
   */
  public List<Id> getGroupIds()
  {
    // Returns the backing list itself, so changes by the caller also change what sync() sends.
    return _groupIds;
  }

  /**
   * Set group ids
   *
   * @param groupIds to set
   */
  public void setGroupIds(List<Id> groupIds)
  {
    // Replaces the list reference without copying; later addGroupId calls add to the caller's
    // list.
    _groupIds = groupIds;
  }

  /**
   * Syncs the attendance of the gradable item with the assigned groups via the grade manager.
   */
  public void sync()
  {
    // Passes the current item id and group list through; their content is not checked here.
    GradebookManagerFactory.getGradeManager().syncAttendanceWithGroups(_gradableItemId, _groupIds);
  }

}
