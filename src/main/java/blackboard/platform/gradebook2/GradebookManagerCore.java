package blackboard.platform.gradebook2;

import blackboard.base.Metadata;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.impl.SimpleGradeInfo;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Core gradebook operations that GradebookManager combines with the more specific manager
 * interfaces.
 */
public interface GradebookManagerCore
{
  /**
   * Loads the data for the grade book view in one transaction.
   */
  @Transaction
  public BookData getBookData(BookDataRequest request) throws GradebookException, BbSecurityException;

  /**
   * Sets and returns the navigation items.
   */
  public List<Metadata> setAllB2navItems();

  /**
   * Gets all gradebook categories of the course.
   */
  public List<GradebookType> getGradebookTypeForCourse(Id courseId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Gets one gradebook category by its id.
   */
  public GradebookType getGradebookType(Id typeId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Removes a user-defined category from the course.
   */
  public void removeUserDefinedGradebookType(Id gradebookTypeId, Id courseId) throws BbSecurityException, KeyNotFoundException;

  /**
   * Saves the category.
   */
  public void persist(GradebookType persistGBType) throws BbSecurityException;

  /**
   * Handles the save of a gradable item: clears the course's cached
   * notifications and reports the save to the grade event handlers.
   *
   * @param gradeItem -
   *          the gradable item representing the column in the book.
   * @param isNewItem -
   *          true if the gradable item was just created.
   * @param oldGradeItem -
   *          the gradable item before the save.
   */
  @Transaction
  public void handlesNotification(GradableItem gradeItem,
                                  boolean isNewItem,
                                  GradableItem oldGradeItem);

  /**
   * Create or update the needs-reconciliation notification for a gradable
   * item.
   *
   * @param gradableItem -
   *          the gradable item that needs reconciliation.
   */
  @Transaction
  public void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem);

  /**
   * Delete the needs-reconciliation notification for a specified gradable
   * item.
   *
   * @param gradableItem - the gradable item for which the notification is to be deleted.
   */
  @Transaction
  public void deleteNeedsReconciliationNotification(GradableItem gradableItem);

  /**
   * Updates the position of a gradebook column
   * Throw exception if user can't access the course or can't administer the gradebook.
   *
   *
   * @param courseId
   * @param newPositionId
   * @param oldPosition
   * @param gradableItemId
   * @param hidden
   * @param isPrimary
   * @throws BbSecurityException
   */
  @Transaction
  public void updateGradebookItemLayout(Id courseId, Id newPositionId, int oldPosition,
                                        Id gradableItemId, boolean hidden, boolean isPrimary) throws BbSecurityException;

  /**
   * Imports CSV columns and grades in one transaction, so the import is meant to commit or roll
   * back as a whole; the returned map holds the outcome.
   */
  @Transaction
  public Map<String, Object> importGradebook(CsvGradebookData csvData,
                                             List<CsvGradableItem> items,
                                             Id newGradebookTypeId,
                                             Set<SimpleGradeInfo> gradesToImport) throws BbSecurityException;

  /**
   * Get gradebook settings for the given gradebook, creating it if none exists
   *
   * @param courseId the course id the book belongs to
   * @return the gradebook settings
   * @throws BbSecurityException
   */
  public GradebookSettings getGradebookSettings(Id courseId) throws BbSecurityException;

  /**
   * Update the number of frozen columns setting for the gradebook
   *
   * @param courseId the the course id the book belongs to
   * @param numFrozenColumns the number of frozen columns
   * @throws BbSecurityException
   */
  @Transaction
  public void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns) throws BbSecurityException;

  /**
   * Gets the groups in the given course.
   *
   * @param courseId The course id within which to get groups.
   * @param isStudent whether the request is made for a student
   * @return A list of Groups in the specified course.
   * @throws BbSecurityException If the user doesn't have access to get groups for this course.
   */
  public List<GroupView> getGroups(Id courseId, boolean isStudent) throws BbSecurityException;

  /**
   * Returns a map containing information needed to generate the Gradebook notification page.
   *
   * @param courseId
   * @param includeHidden
   */
  public Map<String, Object> getInfoForReport(Id courseId, boolean includeHidden) throws BbSecurityException;

  /**
   * Handle notifications on a grade attempt (submission, graded submission)
   * @param attemptId The id of the attempt
   * @param gradableItemId Id of the column the grade is associated to
   * @param userId The user for whom the grade is being recorded
   * @param hasViewed Whether the user has viewed the feedback or not
   */
  @Transaction
  public void handleGradeAttemptNotification(Id attemptId, Id gradableItemId, Id userId, boolean hasViewed);

  /**
   * Handle notifications if this is a submission attempt.
   * 
   * @param gradableItemId
   * @param attempt
   * @param userId
   * @param hasViewed
   */
  @Transaction
  public void handleGradeSubmissionAttemptNotification(Id gradableItemId,
                                                       SubmissionAttempt attempt, 
                                                       Id userId, 
                                                       boolean hasViewed);

  
  /**
   * Handle notifications on a grade attempt given its attempt detail.
   */
  @Transaction
  public void handleGradeAttemptNotification(Id gradableItemId, AttemptDetail attemptDetail, Id userId, boolean hasViewed);

  /**
   * Handle notifications on a grade detail.
   *
   * @param gradableItemId id of the gradebook column.
   * @param gradeDetailId id of the grade detail
   * @param userId the user the grade detail belongs to
   */
  @Transaction
  public void handleGradeDetailNotification(Id gradableItemId, Id gradeDetailId, Id userId);

  /**
   * Same as the id-based version but takes the grade detail object itself, so it does not have to
   * be loaded again.
   */
  @Transaction
  public void handleGradeDetailNotification(Id gradableItemId, GradeDetail gradeDetail, Id userId);

  /**
   * Handles the deletion of a gradable item event.
   *
   * @param gradableItem
   */
  @Transaction
  public void handleGradeItemDeleteNotification(GradableItem gradableItem);

  /**
   * Delete all of our notifications when an attempt is cleared
   * 
   * @param gradeItemId Id of the column the grade is associated to
   * @param attemptId The id of the attempt being cleared
   * @param courseUserId The course membership of the student whose attempt was cleared
   */
  @Transaction
  public void handleClearAttemptNotification(Id gradeItemId, Id attemptId, Id courseUserId);

  /**
   * Delete all of our notifications when an attempt grade is cleared
   *
   * @param gradeItemId Id of the column the grade is associated to
   * @param attemptDetailId The id of the attempt being cleared
   * @param courseUserId The course membership of the student whose attempt was cleared
   */
  @Transaction
  public void handleClearAttemptGradeNotification(Id gradeItemId, Id attemptDetailId, Id courseUserId);

  /**
   * Removes anonymous grading for all attempts associated with the specified
   * gradable item when released and applicable.
   * Does nothing if the gradable item is not anonymously graded, is already visible, or if
   * deanonymity is not released.
   *
   * @param gradableItemId id of the gradable item for which its attempts should be removed
   * @param forceReveal true to release deanonymity the setting permits
   */
  @Transaction
  public void deanonymizeItemIfReleasable(Id gradableItemId, boolean forceReveal);
  
  /**
   * Calls deanonymizeItemIfReleasable(...) but does the security check if called from a student
   * context
   *
   * @param gradableItem the gradable item for which its attempts should be removed
   * @param forceReveal true to release deanonymity the setting permits
   */
  @Transaction
  public void deanonymizeItemIfReleasable(GradableItem gradableItem, boolean forceReveal) throws BbSecurityException;
  
  /**
   * Removes anonymous grading for all attempts associated with the specified
   * gradable item simply because the Anonymous Grading setting for a column was toggled off,
   * without additional deanonymity release or visibility restrictions.
   * Only call if the gradable item is no longer set to be anonymously graded or visible.
   *
   * @param gradableItemId id of the gradable item for which its attempts should be removed
   * @throws BbSecurityException if the caller is not a staff user
   */
  @Transaction
  public void deanonymizeItemAttemptsUnconditionally(Id gradableItemId) throws BbSecurityException;

  /**
   * Check all anonymously graded items for release and perform deanonymization
   * on releasable items.
   */
  public void deanonymizeAllReleasableItems();

  /**
   * Test if the grader allows others to view their grading for the item.
   * 
   * @param item
   * @param graderId
   */
  @Transaction
  public boolean canGraderViewOtherGrading(GradableItem item, Id graderId);
}
