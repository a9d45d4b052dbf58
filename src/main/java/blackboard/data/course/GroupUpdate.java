package blackboard.data.course;

import blackboard.persist.Id;

import java.util.Set;

/**
 * The new state of one group of a group set: its name and members. A group without a valid id is
 * created.
 */
public class GroupUpdate
{
  private Id _groupId;
  private String _groupName;
  /**
   * Kept as given, not copied, so later changes the caller makes to the set show through here.
   */
  private Set<Id> _groupCourseMemberIds;

  public GroupUpdate(Id groupId, String groupName, Set<Id> groupCourseMemberIds)
  {
    _groupId = groupId;
    _groupName = groupName;
    _groupCourseMemberIds = groupCourseMemberIds;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  /**
   * Lets the id be filled in once a group without a valid id has been created.
   */
  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  public String getGroupName()
  {
    return _groupName;
  }

  /**
   * The ids of the course memberships of the group's members.
   */
  public Set<Id> getGroupCourseMemberIds()
  {
    return _groupCourseMemberIds;
  }
}
