/*
 * Declares the operations on gradebook attempts. It covers creating attempts and finding them by
 * item, user, status or id, removing them, and setting or updating their grades. It also covers
 * staged, delegated, reconciled and posted grading. Some methods carry the @Transaction marker and
 * the rest do not. AttemptManagerFactory supplies the instances callers use.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface AttemptManager
{
  /**
   * createAttempt and prepareNewAttempt share the same (gradableItemId, userId) signature and
   * return type, and both are transactional, so check the implementation before swapping one for
   * the other.
   */
  @Transaction
  AttemptDetail createAttempt(Id gradableItemId, Id userId);

  @Transaction
  AttemptDetail prepareNewAttempt(Id gradableItemId, Id userId);

  List<AttemptInfo> getAttemptInfos(Id gradableItemId, AttemptStatus status);

  List<AttemptDetail> getAttempts(Id gradableItemId, Id userId);

  Integer getAttemptCountWithGroupAttemptId(Id groupAttemptId);

  /**
   * Declares no checked exception, unlike getAttemptWithException below, which declares
   * KeyNotFoundException; use that variant when the caller must handle an unknown id.
   */
  AttemptDetail getAttempt(Id attemptId);

  AttemptDetail getAttemptWithException(Id attemptId) throws KeyNotFoundException;

  /**
   * The selection option comes from the enum at the end of this interface; the per-student variant
   * below replaces the Calendar pair with a userId, and both declare BbSecurityException.
   */
  List<Id> getAttemptIds(Id gradableItemId, AttemptSelectionOption selectionOption,
      Calendar cal1, Calendar cal2) throws BbSecurityException;

  List<Id> getStudentAttemptIds(Id gradableItemId, AttemptSelectionOption selectionOption, Id userId) throws BbSecurityException;

  List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status, Id gradableItemId, Id userId, Id courseId);

  Id getGradeAttemptId(GradableItem gradableItem, GradeDetail gradeDetail);

  /**
   * Two transactional overloads remove an attempt, either by id or from an AttemptDetail the
   * caller already holds.
   */
  @Transaction
  void removeAttempt(Id attemptId) throws BbSecurityException;

  @Transaction
  void removeAttempt(AttemptDetail attemptDetail) throws BbSecurityException;

  void removeNonStudentAttempts(Id gradableItemId) throws IllegalArgumentException;

  void setAttemptToNeedsGrading(Id gradableItemId, String checkParentType, boolean removeTaskAndGroupAttempts);

  void setAttemptGrade(Id GradableItemId, double rawGrade, String sourceKey, boolean ignoreAttemptUpdate);

  void setAttemptIgnored(Id gradableItemId, Id userId, boolean ignored);

  /**
   * These overloads each return a long and are transactional; they take a CoreGradedRubricRequest
   * where the deprecated overloads further down take an HttpServletRequest or no request.
   */
  @Transaction
  long updateAttemptGrade(AttemptDetail attemptDetail, Id courseId, Id entityId, CoreGradedRubricRequest rubricRequest) throws BbSecurityException;

  @Transaction
  long updateAttemptGrade(Id gradeId, Id gradableItemId, Id entityId, double manualGrade, String gradeComment) throws BbSecurityException;

  @Transaction
  long updateAttemptGrade(AttemptDetail attemptDetail, Id userId, Id entityId, CoreGradedRubricRequest rubricRequest, boolean canSendOutcomes, boolean disableAutoPost, boolean removeStagedAttempts) throws BbSecurityException;

  /**
   * Three transactional overloads widen step by step, first adding a boolean flag and then a
   * rubric request; each declares KeyNotFoundException as well as BbSecurityException.
   */
  @Transaction
  void updateAttempt(AttemptDetail attemptDetail) throws BbSecurityException, KeyNotFoundException;

  @Transaction
  void updateAttempt(AttemptDetail attemptDetail, boolean flag) throws BbSecurityException, KeyNotFoundException;

  @Transaction
  void updateAttempt(AttemptDetail attemptDetail, boolean flag, CoreGradedRubricRequest rubricRequest) throws BbSecurityException, KeyNotFoundException;

  @Transaction
  void createDelegatedAttempts(GradableItem gradableItem);

  void persistAttemptInProgress(AttemptDetail attemptDetail);

  @Transaction
  void deleteExtraneousDelegatedAttemptsAndUsers(GradableItem gradableItem, Set<DelegatedGrader> delegatedGraders);

  void deleteAllNeedsGradingStagedAttempts(Id gradableItemId, Id courseId) throws PersistenceException;

  /**
   * Declares SQLException and ConnectionNotAvailableException alongside the persistence
   * exceptions, so callers must handle low-level database failures here.
   */
  public ReconcileGradesView loadReconcileGradesView(Id gradableItemId) throws KeyNotFoundException, 
      PersistenceRuntimeException, BbSecurityException, ConnectionNotAvailableException, PersistenceException, SQLException; 
  
  /**
   * Takes ignoreAttemptUpdate as a boxed Boolean, unlike the primitive boolean the same name has
   * elsewhere in this interface.
   */
  public void reconcileGrade(Id attemptId, GradableItem gradableItem, String reason, ReconciliationMode mode, CoreGradedRubricRequest rubricRequest, FormattedText comment, Boolean ignoreAttemptUpdate) throws BbSecurityException; 
  
  public void updateShowStagedFeedbackToStudent(Id gradableItemId, Boolean visibilityFlag) throws BbSecurityException;   

  /**
   * These deprecated overloads mirror the current ones with other extra arguments, such as
   * annotations, a flag or an HttpServletRequest in place of a rubric request.
   */
  @Deprecated
  long updateAttemptGrade(AttemptDetail attemptDetail, Id courseId, Id entityId) throws BbSecurityException;

  @Deprecated
  long updateAttemptGrade(Id gradeId, Id gradableItemId, Id entityId, double manualGrade, String gradeComment, FormattedText annotation, boolean ignoreAttemptUpdate) throws BbSecurityException;

  @Deprecated
  long updateAttemptGrade(Id gradeId, Id gradableItemId, Id ownerId, double manualGrade, String gradeComment, FormattedText annotation, FormattedText grOwnergradeNotes) throws BbSecurityException;
  
  @Deprecated
  long updateAttemptGrade(AttemptDetail attemptDetail, Id courseId, Id entityId, HttpServletRequest request, boolean canSendOutcomes, boolean disableAutoPost, boolean removeStagedAttempts) throws BbSecurityException;

  double translateTextToScore(GradableItem gradableItem, String textScore);

  Id getCourseUserIdFromAttemptId(Id attemptId);

  @Transaction
  boolean deleteStagedAttempt(Id attemptId);

  @Transaction
  void deleteStagedAttemptsByGradableItemId(Id gradableItemId, boolean onlyIgnoredAttempts) throws PersistenceException;
  
  AttemptStagedGrading loadAnonymousRowByAttemptId(Id attemptId);
  
  public AttemptDetail toAttemptDetail(Id gradableItemId, Id courseUserId, Id ownerId, double rawGrade, String gradeNotificationStatus, FormattedText essayScore, FormattedText graderNotes) throws BbSecurityException;
  
  /**
   * Three overloads add areAttemptsSecured and then useTransaction; the result maps each grade Id
   * to a list of attempts for the given statuses.
   */
  Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> statusList)
      throws BbSecurityException, KeyNotFoundException;
  
  Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> statusList,
      boolean areAttemptsSecured) throws BbSecurityException, KeyNotFoundException;
  
  Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> statusList,
      boolean areAttemptsSecured, boolean useTransaction) throws BbSecurityException, KeyNotFoundException;
  
  /**
   * Posting can be requested per gradable item or per grade; both forms return a list of Ids.
   */
  List<Id> postAttemptGradeForGradableItem(Id gradableItemId);
  
  public List<Id> postAttemptGradeForGrade(Id gradeId);
  
  Map<Id, List<AttemptDetail>> getReadyTOPostAttempts(List<Id> gradableItemIds, List<Id> gradeAttemptIds);
  
  Map<Id, List<AttemptDetail>> getSubmittedAttempts(List<Id> gradableItemIds, List<Id> gradeAttemptIds);
  
  boolean isClearAttempt(AttemptDetail attempt);
  
  /**
   * Each of these methods takes the ids a grader already has; the incremental pair also takes a
   * GraderType, which the removed pair does not.
   */
  Set<Id> getIncrementalAttemptIdsForGraderAndGradableItem(Id graderId, List<Id> exisitingAttemptIds,
      GradableItem gradableItem, DelegatedGrader.GraderType type);
  
  Set<Id> getRemovedAttemptIdsForGraderAndGradableItem(Id graderId, List<Id> existingAttemptIds,
      GradableItem gradableItem);
  
  List<GroupAttempt> getIncrementalGroupAttemptListForGraderAndGradableItem(Id graderId,
      List<Id> existingGroupAttemptIds, GradableItem gradableItem, DelegatedGrader.GraderType type);
  
  Set<GroupAttempt> getRemovedGroupAttemptListForGraderAndGradableItem(Id graderId,
      List<Id> existingGroupAttemptIds, GradableItem gradableItem);
  
  boolean addBonusAttempt(Id gradableItemId);
  
  void adjustAttemptGrade(Id gradableItemId, float rawGrade, String gradeNotificationStatus, boolean ignoreAttemptUpdate);

  /**
   * Six selection choices, taken by getAttemptIds and getStudentAttemptIds.
   */
  public enum AttemptSelectionOption
  {
    LASTATTEMPT, FIRSTATTEMPT, HIGHESTATTEMPT, LOWESTATTEMPT, BYDATE, ALLATTEMPTS;
  }
}
