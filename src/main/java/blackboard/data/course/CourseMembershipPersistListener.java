package blackboard.data.course;

/**
 * Extension ("blackboard.platform.courseMembershipPersistListener") told after a course
 * membership is saved.
 */
public interface CourseMembershipPersistListener
{
  public void onInsertCourseMembership(CourseMembership courseMembership);

  /**
   * Receives the state before and after the save so that the listener can compare them.
   */
  public void onUpdateCourseMembership(CourseMembership oldCourseMembership, CourseMembership newCourseMembership);
}
