/*
 * Compares the delegated graders of an assignment's old and new grade columns and tells
 * AssignmentEventManager about each change. Graders only in the old set are removed from all
 * attempts, graders only in the new set are added, and graders in both sets are left alone.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the notifications of delegated graders in step when an assignment's graders change.
 */
final class AssignmentEventUtil
{
  private AssignmentEventUtil()
  {
  }

  /**
   * Graders no longer on the assignment lose its attempts; new graders get them (for group
   * content, all group attempts of the assignment).
   */
  static void updateAssignmentNotificationForDelegateGrading(Content content, boolean isGroupContent,
      GradableItem gradableItem, GradableItem oldGradableItem)
  {
    Set<Id> oldGraders = graderIds(oldGradableItem);
    Set<Id> newGraders = graderIds(gradableItem);
    AssignmentEventManager manager = AssignmentEventManager.Factory.getInstance();
    for (Id grader : oldGraders)
    {
      if (!newGraders.contains(grader))
      {
        // Removal uses the new item's id, so gradableItem must be non-null whenever the old item
        // had delegated graders; oldGradableItem itself may be null.
        manager.handleRemoveGraderFromAllAttempts(gradableItem.getId(), grader);
      }
    }
    for (Id grader : newGraders)
    {
      if (oldGraders.contains(grader))
      {
        continue;
      }
      if (isGroupContent)
      {
        // Group content passes every group attempt of the content, loaded again for each grader
        // added.
        manager.handleAddGraderForGroupAssignmentAttempt(content, gradableItem, grader,
            GroupAttemptDAO.get().loadByContent(content.getId()));
      }
      else
      {
        // Individual content passes two empty id sets.
        manager.handleAddGraderForAssignmentAttempt(content, gradableItem, grader, Collections.<Id>emptySet(),
            Collections.<Id>emptySet());
      }
    }
  }

  private static Set<Id> graderIds(GradableItem item)
  {
    Set<Id> ids = new HashSet<Id>();
    // A null item, or one without delegated grading, gives an empty set. For example, turning
    // delegated grading on adds every new grader, and turning it off removes every old one.
    if (item != null && item.isDelegatedGrading())
    {
      for (DelegatedGrader grader : item.getDelegatedGraders())
      {
        ids.add(grader.getUserId());
      }
    }
    return ids;
  }
}
