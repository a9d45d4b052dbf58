package blackboard.platform.gradebook2;

import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.impl.NeedsReconciliationColumn;
import blackboard.platform.rubric.CoreRubricAssociationRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This manager class manages the database interaction for gradebook item
 * definitions and operations on individual items.
 * <p>
 * For methods related to calculations, use {@link GradebookCalculationManager}.
 */
public interface GradableItemManager
{
  /**
   * Deprecated overload of persistGradebookItem that takes the item as it was before editing. Runs
   * inside a transaction and throws BbSecurityException when the caller may not change the
   * gradebook.
   */
  @Transaction
  @Deprecated
  void persistGradebookItem(GradableItem gradableItem, GradableItem itemBeforeEdit)
      throws BbSecurityException;

  /**
   * Deprecated overload of persistGradebookItem that takes an areRunningTasks flag instead of a
   * before-edit item. It shares the transaction and security contract of the other overloads.
   */
  @Transaction
  @Deprecated
  void persistGradebookItem(GradableItem gradableItem, boolean areRunningTasks) throws BbSecurityException;

  /**
   * Persists an item to the database, and restarts the gradebook calculation engine.
   *
   * @param gradableItem the item to persist
   * @throws BbSecurityException
   */
  @Transaction
  void persistGradebookItem(GradableItem gradableItem) throws BbSecurityException;

  /**
   * Persists an item to the database, and optionally restarts the gradebook calculation engine.
   *
   * @param gradableItem     the item to persist
   * @param itemBeforeEdit   optional before edit instance
   * @param rebuildStudentGrades true to rebuild all student grades on this item
   * @throws BbSecurityException
   */
  @Transaction
  void persistGradebookItem(GradableItem gradableItem, GradableItem itemBeforeEdit, boolean rebuildStudentGrades)
  throws BbSecurityException;

  /**
   * Updates the courseContentId field in a gradable item without updating gradable item related tables.
   *
   * @param gradableItem
   * @param courseContentId
   * @throws PersistenceException
   */
  @Transaction
  void updateCourseContentId(GradableItem gradableItem, Id courseContentId)
      throws PersistenceException;

  /**
   * Updates the scoreProviderHandle field of the given gradable item without updating the related tables.
   *
   * @param gradableItemId
   * @param scoreProvider
   * @throws PersistenceException
   */
  @Transaction
  void updateScoreProviderHandle(Id gradableItemId, ScoreProvider scoreProvider)
      throws PersistenceException;

  /**
   * Deletes one gradebook item inside a transaction. The Boolean overload further down chooses
   * between deleting and clearing and reports whether students were linked, while this one returns
   * nothing.
   */
  @Transaction
  public void deleteGradebookItem(Id gradeItemId)
      throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Reports whether the item with this id counts as empty. Unlike most lookups here, it declares
   * no security exception.
   */
  public boolean isEmptyItem(Id gradeItemId);

  /**
   * Loads an item by id alone. Throws KeyNotFoundException when no item has that id and
   * BbSecurityException when the caller may not see it.
   */
  public GradableItem getGradebookItem(Id gradebookItemId)
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Loads an item by id within the given course, with the same exceptions as the single-id lookup.
   */
  public GradableItem getGradebookItem(Id gradebookItemId, Id courseId)
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Same lookup as the two-id getGradebookItem, but it declares no BbSecurityException, so callers
   * take on any access decision themselves.
   */
  public GradableItem getGradebookItemWithoutSecurityCheck(Id gradebookItemId, Id courseId)
      throws KeyNotFoundException, PersistenceRuntimeException;

  /**
   * Returns a single item for the content id. Use getGradebookItemsByContentId when one content
   * item can back several grade columns.
   */
  public GradableItem getGradebookItemByContentId(Id courseContentId)
      throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Finds the grade columns that are associated with the given content item.
   *
   * @param courseContentId
   * @return the list of grade columns
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   */
  public List<GradableItem> getGradebookItemsByContentId(Id courseContentId)
      throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Finds grade columns that are associated with the given test (assignment, test, external assignment)
   * @param courseAssessmentId
   * @return grade column that refers to the given assessment id
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   */
  public GradableItem getGradebookItemByAssessmentId(Id courseAssessmentId) throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Returns the items of a course using the default filter. The GradebookItemsFilter overload
   * gives control over instructor view, book version and calculated columns.
   */
  public List<GradableItem> getGradebookItems(Id courseId)
      throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Deprecated. A gradingPeriodId can be expressed through getGradebookItemsByGradingPeriod, and
   * the other options through GradebookItemsFilter.
   */
  @Deprecated
  public List<GradableItem> getGradebookItems(Id courseId, boolean isInstructorView, long gradingPeriodId)
      throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Deprecated with the same arguments plus excludeCalculated, which corresponds to
   * GradebookItemsFilter.nonCalculatedItemsOnly.
   */
  @Deprecated
  // use the filter version of this method
  public List<GradableItem> getGradebookItems(Id courseId, boolean isInstructorView, long gradingPeriodId, boolean excludeCalculated)
      throws BbSecurityException;

  /**
   * Returns a list of GradableItems for the given course according to specified filter.
   *
   * @param courseId the course id
   * @param filter   the requested features of the expected GradableItems
   * @return the list of items matching the filter
   * @throws BbSecurityException if the requesting user does not have permission to see grades in this course
   */
  List<GradableItem> getGradebookItems(Id courseId, GradebookItemsFilter filter)
  throws BbSecurityException;

  /**
   *
   * @param courseId
   * @param filter
   * @param excludeLocked true to exclude temp hidden items (unreleased tests, assignments, etc.) from the returned list
   * @throws BbSecurityException
   */
  List<GradableItem> getGradebookItems(Id courseId, GradebookItemsFilter filter, boolean excludeLocked)
  throws BbSecurityException;

  /**
   * Checks if the gradableItem is associated with an invisible ultra content item in the gradebook.
   * 
   * @param gradebookItemId the gradable item id
   * @return true if the GradableItem has a content item, and its UltraStatus is not VISIBLE_IN_GRADEBOOK or
   *         VISIBLE_IN_COURSE.
   */
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(Id gradebookItemId);

  /**
   * Overload that takes an already loaded item instead of its id. The result follows the same
   * UltraStatus rule as the id version.
   */
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem gradableItem);

  /**
   * The forUpdate flag is a boxed Boolean, so callers can pass null as well as true or false.
   */
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem gradableItem, Boolean forUpdate);

  /**
   * Lists a course's items for one grading period, identified by a primitive long id rather than
   * an Id.
   */
  public List<GradableItem> getGradebookItemsByGradingPeriod(Id courseId, long gradingPeriodId) throws PersistenceRuntimeException,
      BbSecurityException;

  /**
   * Links the item to its public grade data record inside a transaction. isPublicForced reports
   * true once a public grade data id is present.
   */
  @Transaction
  public void updatePublicItemId(Id gradableItemId, Id publicGradeDataId)
      throws BbSecurityException;

  /**
   * Sets the public-forced flag on the item inside a transaction, and throws BbSecurityException
   * when the caller may not change it.
   */
  @Transaction
  public void setPublicForced(Id gradableItemId, boolean publicForced)
      throws BbSecurityException;

  /**
   * Returns the cumulative formula of a calculated item. Throws KeyNotFoundException when the item
   * or its formula cannot be found.
   */
  public CumulativeGradingFormula getCumulativeFormulaForItem(Id gradebookItemId)
      throws PersistenceRuntimeException, BbSecurityException, KeyNotFoundException;

  /**
   * Creates a cumulative grading item and it's associated cumulative grading formula.
   * The supplied formula will be rebuilt using the no longer valid gradable item id's.
   * Using a supplied gradable item id and formula, create a mapping between the formula and id used.
   *
   * @param cumulativeItem a new gradable item
   * @param formula        the reformatted grading formula
   * @param geItemIdMap    maps from ids used in the formula to the ids in the database
   */
  @Transaction
  public void createCumulativeFormulaItem(GradableItem cumulativeItem, String formula, Map<String, Id> geItemIdMap)
      throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Creates a standalone item without content. The extra credit multiplier, scoring type and
   * passing threshold are passed as strings, not numbers.
   */
  @Transaction
  public GradableItem createGradableItem(String title,
                                         Id courseId,
                                         double points,
                                         String description,
                                         String extraCreditMultiplier,
                                         String scoringType,
                                         String passingThreshold,
                                         boolean includeStudentData);

  /**
   * Creates an item that may be tied to content or an external attempt definition. dueDate may be
   * given as a Calendar.
   */
  @Transaction
  public GradableItem createGradableItem(String title, Id courseId, double points, String description,
                                         String extraCreditMultiplier, String scoringType,
                                         Id contentId, boolean externallyDrivenItem, boolean multiplePointsPossible, Id externalAttemptDefinitionId, boolean includeStudentData, Calendar dueDate);

  /**
   * Updates the GradableItem db record to activate a feature where items are only shown if
   * they were submitted, or have reviewer, graded from external date, etc.
   */
  @Transaction
  public void setLimitedAttendance(Id gradableItemId, boolean limitedAttendance, boolean visibleToStudents);

  /**
   * Converts the GradableItemEntity to a system item with GC ownership.
   * @param gradableItemId id of item to convert
   */
  public void transferOwnershipToGradeCenter(Id gradableItemId);

  /**
   * Converts an external item, a linked item, or a system item to an internal item owned by
   * GC and sets the scoreProviderHandle, even if the item is already GC owned.
   * @param gradableItemId id of item to convert
   */
  public void transferOwnershipToGradeCenter(Id gradableItemId, String scoreProviderHandle);

  /**
   * Transfers ownership of the linked or system items in a course to Grade Center.
   * @return List of items that were transferred to the Grade Center
   */
  public List<GradableItem> transferOwnershipIfUnlinked(Id courseId);

  /**
   * Sets the hidden flag of a gradable item.
   *
   * @param gradableItemId
   * @param comment
   * @throws BbSecurityException
   */
  @Transaction
  public void hideItem(long gradableItemId, String comment) throws BbSecurityException;

  /**
   * Adds users either explicitly, or by group, to the review access list for Review Coverage Rules.
   *
   * @param itemId   the item id
   * @param courseId the course id
   * @param userIds  the user ids
   * @return true if any grader was added that wasn't there before, Assign it to the owner of the student attempt.
   */
  @Transaction
  boolean addGradersToAttemptOwner(Id itemId, Id courseId, Id userId, List<Id> userIds)
  throws KeyNotFoundException, BbSecurityException;

  /**
   * Load the set of wizard columns requiring user action to reconcile them
   * with associated content.
   *
   * @param courseId
   * @return the set of columns
   */
  Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id courseId);

  /**
   * @param courseId
   * @return true if the course has any wizard columns requiring user action to
   * reconcile them with associated content.
   */
  boolean anyColumnsNeedReconciliation(Id courseId);

  /**
   * Determines whether a user is allowed to grade a student attempt for an item
   *
   * @param ownerId        Id of the student attempt owner of the item
   * @param stageableAttempt       the attempt the user wants to grade or view
   * @param gradableItem   the item that contains the attempt
   * @param courseId       Id of the course the item belongs to
   * @return true if the user can view the student attempt
   */
  boolean isViewOnly(Id ownerId, StageableAttempt stageableAttempt, GradableItem gradableItem, Id courseId);


  /**
   * @param stageableAttempt attempt or submission that belongs to the grader
   * @param gradableItem the item that the graded attempt belongs to
   * @return true if the grade of the attempt can be overridden
   */
  boolean isCanOverrideGrade(StageableAttempt stageableAttempt, GradableItem gradableItem);

  /**
   * @param stageableAttempt group attempt or submission that belongs to the grader
   * @param gradableItem the item that the graded attempt belongs to
   * @return true if the grades of the group members can be overridden
   */
  boolean isCanOverrideGroupMembers(StageableAttempt stageableAttempt, GradableItem gradableItem);
  
  /**
   * Determine if a user is the grader of an item
   */
  public boolean userCanGradeItem(Id userId, Id gradableItemId);
  
  /**
   * Looks up the item that belongs to an external attempt statistics definition.
   */
  public GradableItem getExternalGradableItem(
      Id attemptStatisticsDefinitionId);

  /**
   * Reports whether the attempt statistics definition maps to an external item in the given
   * course.
   */
  public boolean isExternalGradableItem(Id attemptStatisticsDefinitionId,
      Id courseId);

  /**
   * Determine whether the gradable item with the given id has forced public data
   * @param gradableItemId the gradable item id
   * @return true if the gradable item has a public grade data id
   */
  boolean isPublicForced(Id gradableItemId);

  /**
   * Deletes a column and its calculations and linked items, returning a flag, or clears a column's attempts
   * and recalculates as necessary (no flags returned), depending on {@code deleteIfLinkedStudentsExist}.
   * 
   * @param gradableItemId the gradable item id
   * @param deleteIfLinkedStudentsExist a flag which indicates whether the column should be deleted or cleared
   * @return flag indicating whether the column or relationship was in use by students (true) or not (false)
   * @throws PersistenceException if an error occurs persisting data
   * @throws BbSecurityException if the current user does not have {@link EntitlementUtil#GRADEBOOK_MANAGE}
   * @throws IllegalStateException if clearing an attempt fails for any reason other than the absence of an attempt row in the DB
   */
  Boolean deleteGradebookItem(Id gradableItemId, Boolean deleteIfLinkedStudentsExist)
      throws PersistenceException, BbSecurityException;

  /**
   * Bulk delete or clear. Ids are passed as strings, and the result is a map of string keys to
   * counts.
   */
  Map<String, Integer> deleteOrClearGradebookItems(Id courseId, List<String> gradableItemIds)
      throws PersistenceException, BbSecurityException;

  /**
   * Clears the attempts from the gradable items matching the given attemptSelection in the given range.
   *
   * @param attemptSelection determines which attempt types to clear from the gradable item
   * @param startDate optional start of time-range with which attempts to clear
   * @param endDate optional end of time-range with which attempts to clear
   * @throws BbSecurityException
   */
  void clearAttemptsForColumnItem(Id gradableItemId,
                                  AttemptManager.AttemptSelectionOption attemptSelection, Calendar startDate,
                                  java.util.Calendar endDate) throws BbSecurityException;


  /**
   * Persists the item and notifies listeners, applying an optional rubric association request.
   * Returns the stored item.
   */
  public GradableItem persistGradebookItemAndNotify(GradableItem gradableItem, GradableItem itemBeforeEdit, CoreRubricAssociationRequest coreRubricAssociationRequest,
                                                    boolean areRunningTasks) throws BbSecurityException;

  /**
   * Returns a boxed Double, so the value can be null as well as a number.
   */
  Double calculatePointsPossibleForCalculatedColumn(GradableItem gradableItem);

  /**
   * Returns a boxed Integer count of the items that feed the calculated column.
   */
  Integer getItemsCountOfCalculatedColumn(GradableItem gradableItem);

  /**
   * Deprecated. Equivalent to getGradebookItems with a filter where nonCalculatedItemsOnly is
   * true.
   */
  @Deprecated
  List<GradableItem> getNonCalculatedGradableItems(Id courseId) throws BbSecurityException;

  List<GradableItem> getGradebookItemsByCategory(Id categoryId);

  /**
   * Count of non-submitters. getNonSubmitters returns the same users as a list.
   */
  int getNumNonSubmitters(Id itemId) throws PersistenceRuntimeException, BbSecurityException;

  List<User> getNonSubmitters(Id itemId) throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Filter for requesting only certain items in the gradebook.
   */
  class GradebookItemsFilter
  {
    /**
     * true if the current user is an administrator/instructor who administers the gradebook
     */
    public boolean forInstructor = true;
    /**
     * The filter's defaults are an instructor view, not a student-overall view, book version 0,
     * calculated columns included, and no content restriction.
     */
    public boolean forStudentOverall = false;
    /**
     * the version of the book to which the item titles and points-possible must conform
     */
    public long bookVersionNumber = 0L;
    /**
     * true to return only un-calculated columns (not cumulative, not weighted total, etc)
     */
    public boolean nonCalculatedItemsOnly = false;
    /**
     * When null, the result is not limited to a single content item.
     */
    public Id contentId = null;


    /**
     * The setters return this, so calls can be chained, for example new
     * GradebookItemsFilter().setForInstructor(false).setBookVersionNumber(3).
     */
    public GradebookItemsFilter setForInstructor(boolean forInstructor)
    {
      this.forInstructor = forInstructor;
      return this;
    }

    public GradebookItemsFilter setForStudentOverall(boolean forStudentOverall) {
      this.forStudentOverall = forStudentOverall;
      return this;
    }

    /**
     *
     * @param bookVersionNumber the version of the book
     * @return this
     */
    public GradebookItemsFilter setBookVersionNumber(long bookVersionNumber)
    {
      this.bookVersionNumber = bookVersionNumber;
      return this;
    }

    /**
     *
     * @param nonCalculatedItemsOnly whether to return only non-calculated items
     * @return this
     */
    public GradebookItemsFilter setNonCalculatedItemsOnly(boolean nonCalculatedItemsOnly)
    {
      this.nonCalculatedItemsOnly = nonCalculatedItemsOnly;
      return this;
    }

    public GradebookItemsFilter setContentId(Id contentId)
    {
      this.contentId = contentId;
      return this;
      
    }

  }

}
