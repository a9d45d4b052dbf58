package blackboard.data.course;

/**
 * A persist listener that ignores both events; listeners override the one they need.
 */
public abstract class BaseCourseMembershipPersistListener implements CourseMembershipPersistListener
{
  @Override
  public void onInsertCourseMembership(CourseMembership courseMembership)
  {
  }

  @Override
  public void onUpdateCourseMembership(CourseMembership oldCourseMembership, CourseMembership newCourseMembership)
  {
  }
}
