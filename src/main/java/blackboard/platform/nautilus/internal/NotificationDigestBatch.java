package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;
import blackboard.platform.nautilus.DigestInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for notification digest batch data.
 *
 */
public class NotificationDigestBatch
{
  /**
   * Constructor for digest only batch.
   *
   * @param notificationUserIdDigestInfo
   */
  public NotificationDigestBatch(Map<Id, List<DigestInfo>> notificationUserIdDigestInfo)
  {
    // A batch built this way has a null user-to-notification map; callers must check for that
    // before using it.
    if ((notificationUserIdDigestInfo == null) || (notificationUserIdDigestInfo.size() <= 0))
    {
      throw new IllegalArgumentException("Invalid argument(s) passed to NotificationDigestbatch");
    }

    _notificationUserIdDigestInfo = notificationUserIdDigestInfo;
  }

  /**
   * Constructor for digest and notification user id batch.
   *
   * @param notificationUserIdDigestInfo
   * @param userIdNotificationIds
   */
  public NotificationDigestBatch(Map<Id, List<DigestInfo>> notificationUserIdDigestInfo, Map<Id, Set<Id>> userIdNotificationIds)
  {
    // Both maps must be non-empty here; if either is null or empty, construction fails.
    if ((notificationUserIdDigestInfo == null) || (notificationUserIdDigestInfo.size() <= 0) ||
        (userIdNotificationIds == null) || (userIdNotificationIds.size() <= 0))
    {
      throw new IllegalArgumentException("Invalid argument(s) passed to NotificationDigestbatch");
    }

    _notificationUserIdDigestInfo = notificationUserIdDigestInfo;
    _userIdNotificationIds = userIdNotificationIds;
  }

  public Map<Id, List<DigestInfo>> getNotificationUserIdDigestInfo()
  {
    return _notificationUserIdDigestInfo;
  }

  public Map<Id, Set<Id>> getUserIdNotificationIds()
  {
    return _userIdNotificationIds;
  }

  // Map that contains a list of digest information for a particular notification user ID.
  private Map<Id, List<DigestInfo>> _notificationUserIdDigestInfo;

  // Map that contains a set of notification IDs for a particular user ID.
  private Map<Id, Set<Id>> _userIdNotificationIds;
}
