/*
 * Declares the management of group assignments. It covers checking membership and submission
 * rights, assigning content to groups and unassigning them, and looking up GroupAssignment records
 * by content, group or course membership. It also covers reverting to an individual assignment and
 * keeping Grade Center attendance in step with group enrollment.
 */
package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.coursecontent.impl.AssignmentEventHandler;
import blackboard.platform.gradebook2.GradableItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract of {@link blackboard.platform.coursecontent.impl.GroupAssignmentManagerImpl}.
 */
public interface GroupAssignmentManager
{
  public boolean validateGroupMembership(Id groupId, Id contentId, CourseMembership cm) throws Exception;

  /**
   * Takes the same arguments as validateGroupMembership, plus a flag for whether the assignment is
   * being submitted.
   */
  public boolean isAllowedSubmission(Id groupId, Id contentId, CourseMembership cm, boolean submitAssignment) throws Exception;

  public void persistGroupAssignment(Content content, GradableItem gradableItem, List<Id> assignGroupIds, List<Id> unAssignGroupIds, AssignmentEventHandler.Operation operation) throws PersistenceException, ValidationException;

  public void assignToGroups(final Content content, List<Id> requestGroupIds);

  /**
   * Assigning and both unassign overloads take syncAttendance; unassigning works either by content
   * and group ids or by the GroupAssignment record id.
   */
  public GroupAssignment assignToGroup(Id contentId, Id groupId, boolean syncAttendance);

  public void unassignGroup(Id contentId, Id groupId, boolean syncAttendance);

  public void unassignGroup(Id groupAssignmentId, boolean syncAttendance);

  public GroupAssignment getGroupAssignmentByContentAndGroup(Id contentId, Id groupId);

  public List<GroupAssignment> getGroupAssignmentsByContent(Id contentId);

  public List<GroupAssignment> getGroupAssignmentsByGroupIds(Id ... groupIds);

  public List<GroupAssignment> getAllGroupAssignmentsByContent(Id contentId);

  public List<GroupAssignment> getByCourseMembership(Id contentId, Id courseMemId);

  public List<Group> getUnassignedGroupsByCourseContent(Id contentId, Id courseId);

  /**
   * The map pairs each GroupAssignment with a Boolean supplied by the caller for that assignment.
   */
  public void unassignGroupFromAllContent(Id courseGroupId, Map<GroupAssignment, Boolean> assignmentDeleteGradesMap);

  public void revertToIndividualAssignment(Id contentId, Id gradableItemId);

  public void removeGroupAssignmentsAndGroupAttempts(Id contentId);

  public void updateGradeCenterAttendanceOnGroupEnrollmentChange(Id groupId);

  public List<Content> getLiteContentByGroupAndUser(Id groupId, Id userId);

  public Set<Id> getGroupIdsByContentId(Id contentId);

  public List<Id> getGroupIdOnlyAssignedToContent(Id contentId);

  public boolean userHasAccessToGroupContent(Id contentId, Id courseMembershipId);

  /**
   * Returns a HashMap from String keys to sets of ids, built from the content and the requested
   * group ids.
   */
  public HashMap<String, Set<Id>> needAddingGroups(Content content, List<Id> requestGroupIds);
}
