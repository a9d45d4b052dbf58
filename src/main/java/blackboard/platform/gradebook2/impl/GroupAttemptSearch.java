/*
 * Holds the criteria for a search over the group attempts of one gradable item. The item id and
 * its manual-grading flag are fixed at construction. Group, user and a list of attempt statuses
 * can be set afterwards, and null statuses are ignored.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;

import java.util.ArrayList;
import java.util.List;

public class GroupAttemptSearch
{
  private final Id _gradableItemId;
  private final boolean _isManualGrading;

  private Id _groupId;
  private Id _userId;
  private List<AttemptStatus> _attemptStatusList = new ArrayList<AttemptStatus>();

  public GroupAttemptSearch(GradableItem gradableItem)
  {
    // Rejects a null item or one whose id is not valid, so every search carries a usable item id.
    if (gradableItem == null || !Id.isValid(gradableItem.getId()))
    {
      throw new IllegalArgumentException("Performing this search requires a GradableItem with a valid Id.");
    }
    _gradableItemId = gradableItem.getId();
    _isManualGrading = gradableItem.isManual();
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public boolean isManualGrading()
  {
    return _isManualGrading;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Id getGroupId()
  {
   return _groupId;
  }

  public void setGroupId(Id groupId)
  {
   _groupId = groupId;
  }

  /**
   * Returns the internal list itself, so changes made through it alter this search.
   */
  public List<AttemptStatus> getAttemptStatusList()
  {
    return _attemptStatusList;
  }

  public void addAttemptStatus(AttemptStatus attemptStatus)
  {
   if (attemptStatus != null)
   {
    _attemptStatusList.add(attemptStatus);
   }
  }
}
