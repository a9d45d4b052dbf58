package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;

import java.util.Calendar;
import java.util.List;

/**
 * Manages the recording of user activity within the course. This api is designed to post the record of an interaction
 * that a user has had with a course. By posting these activities, they can be reported/displayed in the gradebook.
 */
public interface InteractiveActivityManager {

  /**
   * posts a row representing a user's activity of the specified type
   *
   * @param courseId
   * @param activityType
   * @param dateString
   */
  @Transaction
  public void postUserActivity(Id courseId, String activityType, String dateString);

  /**
   * deletes a row representing a user's activity of the type, user, content, etc.
   *
   * @param courseId
   * @param activityType
   * @param contentId
   * @param userId
   * @param associatedId
   */
  @Transaction
  public void deleteUserActivity(Id courseId, String activityType, String contentId, Id userId, Id associatedId);

  /**
   * persists the list of columnDefs and overwrites all definitions of the activity type for the course
   *
   * @param courseId
   * @param columnDefs
   */
  @Transaction
  public void persistActivityCountColumnDefs(Id courseId, List<ActivityCountColumnDef> columnDefs);

  /**
   * copies the column defs from one course to another
   *
   * @param sourceCourseId the source course to copy from
   * @param copyToCourseId the target course to copy to
   */
  public void copyDefinitions(Id sourceCourseId, Id copyToCourseId);

  /**
   * resets all activity counts ahead of the derivedDate for a course on the grade entry cell in the grade center
   *
   * @param courseId
   * @param derivedDate
   */
  @Transaction
  public void resetActivityCounts(Id courseId, Calendar derivedDate);


  /**
   * reset all activity counts for groups for a course for the derivedDate
   *
   * @param courseId
   * @param derivedDate
   */
  @Transaction
  public void resetGroupActivityCounts(Id courseId, Calendar derivedDate);

  /**
   * resets all activity count state, activity counts and activity tracking state to 0
   *
   * @param courseId
   * @return
   */
  @Transaction
  public int resetAllStateAndActivityCounts(Id courseId);

  /**
   * @param courseId
   * @param activityType
   * @return
   */
  List<ActivityCountColumnDef> getActivityCountColumnDefs(Id courseId, String activityType);

  /**
   * @param courseId
   * @param activityType
   * @param activityColumnId
   * @return An ActivityCountColumnDef instance provided a valid ID
   */
  ActivityCountColumnDef getActivityCountColumnDef(Id courseId, String activityType, String activityColumnId);

}
