package blackboard.platform.nautilus.service;

import blackboard.persist.Id;

/**
 * A user as a member of a course group, for notifications sent to a group.
 */
public class NotificationGroupUser
{
  /**
   * Both ids are final and fixed at construction, so an instance never changes.
   */
  private final Id _userId;
  private final Id _groupId;

  public NotificationGroupUser( Id userId, Id groupId )
  {
    _userId = userId;
    _groupId = groupId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }
}
