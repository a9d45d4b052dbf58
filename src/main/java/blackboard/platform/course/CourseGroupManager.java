package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.data.course.GroupUpdate;
import blackboard.data.course.GroupsMismatchException;
import blackboard.data.course.RandomEnrollmentOption;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CourseGroupManager
{

  /**
   * The maximum group count allowed in a self-enroll set
   */
  public static final int MAX_GROUPS_IN_SELF_ENROLL_SET = 500;

  /**
   * The maximum group count allowed in a manually created set.
   */
  public static final int MAX_GROUPS_IN_MANUAL_ENROLL_SET = 99;

  /**
   * The maximum group count allowed in a random-enroll set
   */
  public static final int MAX_GROUPS_IN_RANDOM_ENROLL_SET = 500;


  @Transaction
  public void persistGroup(Group group);

  @Transaction
  public void addGroupToSet(Id groupId);

  @Transaction
  public void persistGroupAndEnroll(Group group, Set<Id> userSet);

  /**
   * The replaceWithList flag controls whether userSet replaces the current enrollment.
   */
  @Transaction
  public void persistGroupAndEnroll(Group group, Set<Id> userSet, boolean replaceWithList);

  @Transaction
  public void persistGroupEnrollment(Id id, Set<Id> set);

  /**
   * iNumGroups is the number of groups to create from the group passed in as the template.
   */
  @Transaction
  public Collection<Group> createGroupSet(Group group, int iNumGroups);

  /**
   * Create a group set with the given {@link blackboard.data.course.RandomEnrollmentOption} configuration
   *
   * @param group group object representing the information to initialize the new groups
   * @param option group set configuration parameters
   * @return collection of Group objects representing each group in the set
   */
  @Transaction
  public Collection<Group> createGroupSetWithRandomEnrollment(Group group, RandomEnrollmentOption option);

  @Transaction
  public void deleteGroup(Id id);

  /**
   * Delete a {@link Group}. Handles deleting the associations between {@link Group} and {@link GroupAssignment}
   * 
   * @param id the id of the {@link Group} that is being deleted
   * @param availableGroupTools the list of tools available for group use
   * @param preserveScore a map of {@link GroupAssignment} to whether its score should be preserved
   */
  @Transaction
  public void deleteGroup(Id id, List<String> availableGroupTools, Map<GroupAssignment, Boolean> preserveScore);

  @Transaction
  public void deleteGroupSet(Id groupSetId);

  /**
   * Throws GroupsMismatchException when the submitted groups do not match the set; the boolean
   * reports the outcome.
   */
  @Transaction
  public boolean updateGroupSet(Id groupSetId, Collection<Id> updatedGroupSet, Collection<GroupUpdate> options) throws GroupsMismatchException;

  public List<Group> getAvailableGroupSetList(Id iCourseId, Id iUserId);

  public void persistGroupAvailabilityAttributes(Group group);

  public void setCourseAllowStudentCreateGroup(Id courseId, boolean isAllowed);

  public void setCourseAllowStudentModifyGroup(Id courseId, boolean isAllowed);

  public boolean getCourseAllowStudentCreateGroup(Id courseId);

  public boolean getCourseAllowStudentModifyGroup(Id courseId);

  /**
   * Get a list of all tools available for groups in {@code courseId}.
   */
  public List<String> getGroupToolsAvailable(Id courseId);

  public void sendGroupCreatedByCXNotifications(Group group);

  /**
   * Takes the course id as a String here, while the other lookups take an Id.
   */
  public List<Group> getCourseGroups(String courseId);

  public Group getGroup(Id id);

  public Group getGroupByBatchUid(String batchUid);

  /**
   * When onlyAvailableGroups is true, groups the user cannot currently use are left out.
   */
  public List<Group> getEnrolledGroups(Id courseId, Id userId, boolean onlyAvailableGroups);

  public boolean isModifiable(Id groupId);

  /**
   * Check whether a group and corresponding course match.
   *
   * @param group the id of the group to check.
   * @param course the id of the course to check.
   * @return true if group and course match.
   */
  public boolean isCourseGroupMatched(Id group, Id course);

  /**
   * Check whether a group and corresponding course match.
   * If group and course not matched this method will throw exception.
   *
   * @param group the id of the group to check.
   * @param course the id of the course to check.
   * @throws BbSecurityException if group and course not matched.
   */
  public void checkCourseGroupMatched(Id group, Id course) throws BbSecurityException;
}
