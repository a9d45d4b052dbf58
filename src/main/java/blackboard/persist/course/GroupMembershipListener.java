package blackboard.persist.course;

import blackboard.persist.Id;

import java.util.Set;

/**
 * Interface that defines the methods that will be called when a GroupMembership event occurs.
 */

public interface GroupMembershipListener
{
  /**
   * Extension point id under which listener implementations are registered; changing it
   * disconnects every registered listener.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.groupMembershipListener";

  /**
   * Called when the members of a group are updated.
   * @param groupId - the group whose members changed.
   */
  public void onMembersUpdated(Id groupId);

  /**
   * Called if a a group is about to be deleted.
   */

  public void onGroupAboutToBeDeleted(Id groupId);

  /**
   * Called when the group is a course copy enrollment
   */

  public void onCourseCopyNewOrExisting(Id groupId);

  /**
   * Called when a set of members are added
   */
  public void onMembersAdded(Id groupId, Set<Id> usersAdded);

  /**
   * Called when a set of members are removed
   */
  public void onMembersRemoved(Id groupId, Set<Id> usersRemoved);
}
