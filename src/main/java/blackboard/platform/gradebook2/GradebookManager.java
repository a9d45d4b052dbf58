package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.gradebook2.impl.CanToggleAnonymousGradingSettingData;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The interface for manipulating Gradebook 2 data.
 */
public interface GradebookManager extends GradebookManagerCore, AttemptManager, GradeManager, GradableItemManager, GradingSchemaManager,
                                          GradingPeriodManager, CustomViewManager, GradeHistoryManager
{
  /**
   * Gets the gradebook user information for a course.
   */
  public CourseUserInformation getCourseUserInfo(Id courseId) throws KeyNotFoundException, BbSecurityException;

  /**
   * Makes the course's students visible, excluding the given list of users.
   *
   * @param courseId
   * @param studentIds a list of user ids to exclude
   * @throws BbSecurityException user does not have any access to the course
   */
  @Transaction
  public void showAllStudentsExcluding(Id courseId, Collection<Id> studentIds) throws BbSecurityException;

  /**
   * Toggles the visibility of all items belonging to a user.
   * 
   * @param courseMembershipId
   * @param isVisible
   * @return number of items updated
   * @throws BbSecurityException if user cannot get grade info for the column
   */
  @Transaction
  public int updateUserVisibility(long courseMembershipId, boolean isVisible) throws BbSecurityException;

  /**
   * Toggles the visibility of a gradable item column for all users
   * @param gradableItemId
   * @param isVisible
   * @return a map with the result of the update
   * @throws BbSecurityException if user cannot modify gradebook columns
   */
  @Transaction
  public Map<String, Object> setColumnStudentVisibility(long gradableItemId, boolean isVisible) throws BbSecurityException;

  /**
   * Get student info layouts by course id
   * Throw exception if user can't access the course or can't administer the gradebook.
   *
   * @param courseId
   * @param gradebookOnlyOption if true then we exclude global options
   * @param studentOnlyOption if true then we exclude gradebook options
   */
  @Transaction
  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, boolean gradebookOnlyOption, boolean studentOnlyOption) throws BbSecurityException;


  /**
   * Creates a new GradebookStudentInfoLayout record.
   * @param layout the GradebookStudentInfoLayout object to be persisted to the db.
   * @throws BbSecurityException if user is not allowed to view or modify the gradebook
   */
  @Transaction
  public void createStudentInfoLayout(GradebookStudentInfoLayout layout) throws BbSecurityException;


  /**
   * Update student info layout position.
   * @param layoutId
   * @param position
   * @param showOnly
   * @throws BbSecurityException if user is not allowed to view or modify the gradebook
   */
  @Transaction
  public void updateStudentInfoLayoutPosition(Id layoutId, int position, boolean showOnly) throws BbSecurityException;

  /**
   * Gets the gradable items of a course in display form.
   */
  public List<GradableItemForDisplay> getGradableItemsForDisplay(Id courseId);
  
  /**
   * Reports whether the anonymous grading setting of the item can currently be toggled.
   */
  public CanToggleAnonymousGradingSettingData canChangeAnonymousGradingSetting(GradableItem gradableItem);
  
  /**
   * Throws when the user in the current context cannot access the course.
   */
  public void checkUserInContextCanAccessCourse(Id courseId) throws BbSecurityException;
}
