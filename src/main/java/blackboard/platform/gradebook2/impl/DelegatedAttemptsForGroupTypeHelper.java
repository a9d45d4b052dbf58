/*
 * Deletes a grader's staged attempts for one gradable item when the student is no longer assigned
 * to that grader. It gathers both individual and group staged-attempt lookups and builds the set
 * of assigned course memberships from the direct course user ids plus the members of each group.
 * It then deletes each staged attempt whose membership is outside that set and which is neither
 * graded nor draft graded.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupMembershipView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DelegatedAttemptsForGroupTypeHelper
{
  private StudentToStagedAttemptLookupItemDAO _studentToStagedAttemptIdLookupDAO;
  private Id _gradableItemId;
  private Id _graderUserId;

  public DelegatedAttemptsForGroupTypeHelper(Id gradableItemId, Id graderUserId)
  {
    _gradableItemId = gradableItemId;
    _graderUserId = graderUserId;
    _studentToStagedAttemptIdLookupDAO = StudentToStagedAttemptLookupItemDAO.get();
  }

  public void deleteExtraneousDelegatedAttempts(Set<Id> groupIds, Set<Id> courseUserIds)
  {
    List<StudentToStagedAttemptLookupItem> stagedAttempts = new ArrayList<StudentToStagedAttemptLookupItem>();
    stagedAttempts.addAll(_studentToStagedAttemptIdLookupDAO.loadStagedAttemptLookupItems(_gradableItemId, _graderUserId));
    stagedAttempts.addAll(_studentToStagedAttemptIdLookupDAO.loadStagedGroupAttemptLookupItems(_gradableItemId, _graderUserId));
    Set<Id> studentsAssignedToGrader = getStudentsAssignedToGrader(groupIds, courseUserIds);
    for(StudentToStagedAttemptLookupItem stagedAttempt : stagedAttempts)
    {
      // Graded or draft-graded attempts are kept even for unassigned students, e.g. an unassigned
      // student with a draft grade keeps the attempt.
      if(!studentsAssignedToGrader.contains(stagedAttempt.getCourseMembershipId()) && !stagedAttempt.isGradedOrDraftGraded())
      {
        GradebookManagerFactory.getAttemptManager().deleteStagedAttempt(stagedAttempt.getStagedAttemptId());
      }
    }
  }

  private Set<Id> getStudentsAssignedToGrader(Set<Id> groupIds, Set<Id> courseUserIds)
  {
    // The direct ids are copied into a new set, so the caller's set is not changed; students
    // reached through several groups appear once.
    Set<Id> courseUserAssignedToGrader = new HashSet<Id>();
    courseUserAssignedToGrader.addAll(courseUserIds);
    GroupMembershipViewDAO groupMembershipViewDAO = GroupMembershipViewDAO.get();
    for(Id groupId : groupIds)
    {
      // One membership query runs per group.
      List<GroupMembershipView> groupUsers = groupMembershipViewDAO.getMembershipByGroupId(groupId);
      for(GroupMembershipView groupMembershipView : groupUsers)
      {
        courseUserAssignedToGrader.add(groupMembershipView.getCourseUserId());
      }
    }

    return courseUserAssignedToGrader;
  }
}
