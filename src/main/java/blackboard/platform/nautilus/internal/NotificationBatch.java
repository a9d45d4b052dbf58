/*
 * Holds one distribution batch as two maps keyed by Id: one to NotificationDistributionInfo, one
 * to a set of user Ids. Both getters return the maps passed in, not copies.
 */
package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;

import java.util.Map;
import java.util.Set;

/**
 * Wraps data structures built for notification distribution batches.
 *
 */
public class NotificationBatch
{
  private Map<Id, NotificationDistributionInfo> _distributionDataMap;
  private Map<Id, Set<Id>> _notificationIdToUserIdMap;

  /**
   * Constructor
   *
   * @param distributionData
   * @param notificationIdToUserIdMap
   */
  public NotificationBatch(Map<Id, NotificationDistributionInfo> distributionData, Map<Id, Set<Id>> notificationIdToUserIdMap)
  {
    // Only the recipient map is checked, so distributionData may be null or empty and callers of
    // getDistributionData must allow for that.
    if ((notificationIdToUserIdMap == null) || (notificationIdToUserIdMap.size() == 0))
    {
      throw new IllegalArgumentException("Invalid argument(s) passed to NotificationBatch");
    }

    this._distributionDataMap = distributionData;
    this._notificationIdToUserIdMap = notificationIdToUserIdMap;
  }

  public Map<Id, Set<Id>> getRecipientUsers()
  {
    return _notificationIdToUserIdMap;
  }

  public Map<Id, NotificationDistributionInfo> getDistributionData()
  {
    return _distributionDataMap;
  }
}
