package blackboard.platform.context;

import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.persist.Id;

/**
 * The group part of a context: the course group in use and the current user's membership in it.
 */
public interface GroupContext
{
  Id getGroupId();

  Group getGroup();

  /**
   * Membership of the current user in the group this context gives.
   */
  GroupMembership getGroupMembership();
}
