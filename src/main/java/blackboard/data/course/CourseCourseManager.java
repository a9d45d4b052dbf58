/*
 * Declares the cross-listing operations: linking a child course under a master, reading that link,
 * and removing it in one of three styles. It also covers moving or removing the members involved
 * and writing a per-membership row status cache.
 */
package blackboard.data.course;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

/**
 * Cross-lists child courses under master courses and removes them again.
 */
public interface CourseCourseManager
{
  /**
   * What a child course keeps when it is removed from its master.
   */
  public enum DecrosslistStyle
  {
    KEEP_CONTENT_FROM_MASTER, KEEP_ORIGINAL_COURSE, KEEP_ORIGINAL_COURSE_RETAIN_CHILD_ENROLLMENTS_IN_MASTER
  }

  public CourseCourse loadParent(Id childId) throws PersistenceException;

  public boolean isCourseCrossListed(Id courseId) throws PersistenceException;

  public FailedCrossListEnrollments addChildToMaster(final Id childCourseId, final Id masterCourseId) throws PersistenceException, ValidationException;

  /**
   * The style chooses what the child keeps. This method and postCloneForDecrossList declare plain
   * Exception, so callers must catch broadly.
   */
  public void removeChildFromMaster(Id childCourseId, Id masterCourseId, CourseCourseManager.DecrosslistStyle style) throws Exception;

  public void postCloneForDecrossList(Id masterCourseId, Id newCourseId) throws Exception;

  public boolean isParentCourse(Id courseId);

  /**
   * The same membership can be named two ways: by its own key here, or by the course and user pair
   * in the next overload.
   */
  public boolean removeCrossListCourseMembership(Id memberId) throws PersistenceException, KeyNotFoundException;

  public boolean removeCrossListCourseMembership(Id courseId, Id userId) throws PersistenceException, KeyNotFoundException;

  public boolean moveStudentBetweenCourses(Id masterCourseId, Id desiredCourseId, Id userId) throws PersistenceException, ValidationException;

  /**
   * Does the same move as the method above, with one extra flag about the user's other
   * enrollments.
   */
  public boolean moveStudentBetweenCoursesIgnoreOtherEnrollments(Id masterCourseId, Id desiredCourseId, Id userId, boolean ignoreOtherEnrollments) throws PersistenceException, ValidationException;

  /**
   * Overloaded like removeCrossListCourseMembership: one form takes the membership key, the other
   * the user and course keys, and both take the two status values.
   */
  public void setCourseUserCache(Id courseMembershipId, int rowStatus, int rowStatusCache) throws PersistenceRuntimeException;

  public void setCourseUserCache(Id userId, Id courseId, int rowStatus, int rowStatusCache) throws PersistenceRuntimeException;
}
