package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptSearch;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface GroupAttemptManager {

  /**
   * Creates and persists a group attempt for the user and gradable item
   *
   * @param userId
   * @param gradableItemId
   * @return Persisted GroupAttempt
   */
  @Transaction
  public GroupAttempt createGroupAttempt(Id userId, Id gradableItemId);

  /**
   * Creates and persists a group attempt for the group within the course gradable item
   *
   * @param groupId
   * @param gradableItemId
   * @param courseId
   * @param submittedBy
   * @return Persisted GroupAttempt
   */
  @Transaction
  public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId, Id courseId, Id submittedBy);

  /**
   * Saves groupAttempt to the database. If notify is true, notify all users associated with this attempt and the
   * submitting user and copy down the grade, feedback and status attributes.
   *
   * @param groupAttempt
   * @param notify
   */
  @Transaction
  public void saveGroupAttempt(GroupAttempt groupAttempt, boolean notify);

  /**
   * Returns the individual AttemptDetail within the group attempt for the given ids
   * 
   * @param groupAttempt
   * @param rubricId
   * @param userId
   * @return
   */
  public AttemptDetail getIndividualAttemptByGroupAttempt(GroupAttempt groupAttempt, Id rubricId, Id userId);

  /**
   * Returns a list of all AttemptDetails for a given group attempt
   * 
   * @param groupAttempt
   * @return List of AttemptDetails for a given GroupAttempt
   */
  public Collection<AttemptDetail> getAllIndividualAttemptsByGroupAttempt(GroupAttempt groupAttempt);


  /**
   * Update Attempt Detail & Gradable Item column
   * 
   * @param attemptId
   */
  @Transaction
  public AttemptDetail revertAttemptToGroupGrade(Id attemptId);

  /**
   * Grade the specified group attempt
   * 
   * @param groupAttemptId
   * @param grade
   * @param overriddenFeedback
   * @param notes
   * @param attemptGradeKeyOverridden
   * @param rubricRequest
   * @param reconcileMode
   * @param item
   * @param showFeedbackToStudent
   * @return Updated group attempt
   * @throws BbSecurityException
   */
  @Transaction
  public GroupAttempt gradeGroupAttempt(Id groupAttemptId, String grade, FormattedText overriddenFeedback,
      FormattedText notes, boolean attemptGradeKeyOverridden, CoreGradedRubricRequest rubricRequest,
      ReconciliationMode reconcileMode, GradableItem item, Boolean showFeedbackToStudent) throws BbSecurityException;

  /**
   *
   * Grade a group attempt
   * 
   * @param groupAttemptId
   * @param grade
   * @param overriddenFeedback
   * @param notes
   * @param attemptGradeKeyOverridden
   * @param rubricRequest
   * @param mode
   * @param item
   * @param showFeedbackToStudent
   * @param postGrade
   * @param updateAnonymousGrades
   * @param reconcileGrades
   * @param clearAllOverrides
   * @return
   * @throws BbSecurityException
   */
  @Transaction
  public GroupAttempt gradeGroupAttempt(Id groupAttemptId, String grade, FormattedText overriddenFeedback,
      FormattedText notes, boolean attemptGradeKeyOverridden, CoreGradedRubricRequest rubricRequest,
      ReconciliationMode mode, GradableItem item, Boolean showFeedbackToStudent, Boolean postGrade,
      boolean updateAnonymousGrades, boolean reconcileGrades, boolean clearAllOverrides) throws BbSecurityException;

  /**
   * Update the AttemptDetails for the group attempt with the specified parameters
   * 
   * @param attempt
   * @param rubricLookup
   * @param reconcileMode
   * @param updateGrades
   * @param forceUpdate
   * @param useRubricGrade
   * @param updateFeedback
   * @param updateNotes
   */
  @Transaction
  public void updateIndividualAttempts(GroupAttempt attempt, CoreGradedRubricRequest rubricLookup,
      ReconciliationMode reconcileMode, boolean updateGrades, boolean forceUpdate, boolean useRubricGrade,
      boolean updateFeedback, boolean updateNotes);

  /**
   * Clear the group attempt grade and copy down null values to all AttemptDetails within the group attempt
   * 
   * @param groupAttemptId
   * @return Cleared group attempt
   */
  @Transaction
  public GroupAttempt clearGroupAttempt(Id groupAttemptId);

  /**
   * Plain lookup by id with no transaction annotation.
   */
  public GroupAttempt getGroupAttempt(Id id);

  public boolean isUserMemberOfGroupAttempt(Id groupAttemptId, Id userId);

  /**
   * Kept only for older callers that already hold a view helper and a User; new code should pass
   * ids to the other overload.
   */
  @Deprecated
  public boolean isUserMemberOfGroupAttempt(GroupAttemptDAO.GroupAttemptViewHelper groupHelper, User user);

  /**
   * This method takes a groupAttemptId, gradableItemId, userId, grade, feedback, notes and rubricRequest
   * and logs a row into the attempt_grade_log table. Not only do we want to move the groupAttempt forward,
   * we want to store the additional information including the rubric grade.
   *
   * @param groupAttemptId
   * @param gradableItemId
   * @param userId
   * @param grade
   * @param feedback
   * @param notes
   * @param modifiedTime
   * @param rubricRequest
   */
  @Transaction
  public GroupAttempt gradeGroupAttemptAndLogGradeChange(Id groupAttemptId, Id gradableItemId, Id userId, String grade,
      FormattedText feedback, FormattedText notes, Calendar modifiedTime, CoreGradedRubricRequest rubricRequest);

  /**
   * This method takes a groupAttemptId, gradableItemId, userId, grade, feedback, notes and rubricRequest
   * and logs a row into the attempt_grade_log table as a draft entry. Not only do we want to store the
   * additional information including the rubric grade, we also want to keep the underlying group attempt in an ungraded
   * state
   *
   * @param groupAttemptId
   * @param gradableItemId
   * @param userId
   * @param grade
   * @param feedback
   * @param notes
   * @param modifiedTime
   * @param rubricRequest
   */
  @Transaction
  public GroupAttempt saveDraftGroupAttempt(Id groupAttemptId, Id gradableItemId, Id userId, String grade,
      FormattedText feedback, FormattedText notes, Calendar modifiedTime, CoreGradedRubricRequest rubricRequest);

  /** 
   * synchronize the name of a group across the table
   * 
   * @param groupId
   * @param name
   */
  public void syncGroupName(Id groupId, String name);


  /**
   * This method handles sending the notification that the group attempt has been posted.
   *
   * @param groupAttempt
   */
  @Transaction
  public void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt);

  /**
   * This method handles sending the notification that the specified attemptDetails and submissions are being cleared
   * and the gradableItem column is being disassociated and wiped.
   *
   * @param gradableItem
   * @param groupAttempt
   * @param attemptDetails
   */
  @Transaction
  public void handleClearGroupAttemptNotification(GradableItem gradableItem, GroupAttempt groupAttempt,
      Collection<AttemptDetail> attemptDetails);

  /**
   * This method handles sending the notification that the group attempt has been submitted/started.
   *
   * @param groupAttempt
   */
  @Transaction
  public void handleNewGroupAttemptNotification(GroupAttempt groupAttempt);

  /**
   * This method attempts to reconcile the grade provided in the specified attemptId.
   *
   * @param gradableItemId
   * @param userId
   * @param attemptId
   * @param gradableItem
   * @param grade
   * @param reconciliationMode
   * @param rubricRequest
   * @param staged_feedback
   * @param staged_showFeedback
   * @return
   */
  @Transaction
  public GroupAttempt reconcileGrade(Id gradableItemId, Id userId, Id attemptId, GradableItem gradableItem,
      String grade, ReconciliationMode reconciliationMode, CoreGradedRubricRequest rubricRequest,
      FormattedText staged_feedback, Boolean staged_showFeedback) throws BbSecurityException;

  /**
   * Method to update show staged feedback to student
   * 
   * @param id
   * @param showStagedFeedbackToStudent
   */
  public void updateShowStagedFeedbackToStudent(Id id, Boolean showStagedFeedbackToStudent) throws BbSecurityException;

  /**
   * This method creates all delegated attempts based off the group attempts
   *
   * @param gradableItem
   */
  @Transaction
  public void createDelegatedAttempts(GradableItem gradableItem);

  /**
   * This method loads a persisted group attempt staged grading row for an anonymous staged grading row
   *
   * @param anonymousAttemptId
   * @return
   *
   */
  public GroupAttemptStagedGrading loadAnonymousRowByAttemptId(Id anonymousAttemptId);

  /**
   * Method gets all group attempts for a given gradable item
   * 
   * @param itemId
   * @return
   */
  public List<GroupAttempt> getGroupAttemptsByContent(Id itemId);

  /**
   * Method gets all group attempts for a given gradable item
   * 
   * @param item
   * @param statuses
   * @param preloadIndividualAttempts
   * @return
   * @throws BbSecurityException
   */
  public Map<Id, List<GroupAttempt>> getGroupAssociationIdToGroupAttemptsLookup(GradableItem item,
      List<AttemptStatus> statuses, boolean preloadIndividualAttempts) throws BbSecurityException;

  /**
   * Method gets all group attempts for a given gradable item
   * 
   * @param item
   * @param statuses
   * @return
   * @throws BbSecurityException
   */
  public Map<Id, List<GroupAttempt>> getGroupAssociationIdToGroupAttemptsLookup(GradableItem item,
      List<AttemptStatus> statuses) throws BbSecurityException;

  /**
   * Get all group attempts that match the given search criteria
   * 
   * @param search
   * @return
   * @throws BbSecurityException
   */
  public List<GroupAttempt> getGroupAttemptsBySearch(GroupAttemptSearch search) throws BbSecurityException;

  /**
   * Get the GroupAttempt related to the given SubmissionAttempt
   * 
   * @param submissionAttempt
   * @return
   */
  public GroupAttempt getAssociatedGroupAttempt(SubmissionAttempt submissionAttempt);
  
  /**
   * Method posts the overriden grades & pending grades for a group within a course content
   * 
   * @param groupAssignment
   * @param item
   * @return
   */
  @Transaction
  public long postOverriddenAndPendingGradesForCourseContentGroup(GroupAssignment groupAssignment, GradableItem item);
  
  /**
   * Method posts the overriden grades & pending grades for the specified groups
   * within the gradable item
   *
   * @param groupAssignments
   * @param item
   * @return
   */
  @Transaction
  public long postOverriddenAndPendingGradesForGradableItem(List<GroupAssignment> groupAssignments, GradableItem item);

  /**
   * Method gets all the groups with group attempts for the given course
   * 
   * @param courseId
   * @return
   */
  public List<Id> loadGroupsWithGroupAttempts(Id courseId);

  
}
