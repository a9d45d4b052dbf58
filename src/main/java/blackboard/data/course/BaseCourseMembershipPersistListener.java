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

  /**
   * @return whether the member's course role differs between the two memberships
   */
  protected boolean roleChanged(CourseMembership oldCourseMembership, CourseMembership newCourseMembership)
  {
    // Two null roles count as unchanged, and a null role against a set one counts as changed. Both
    // memberships must be non-null.
    return !java.util.Objects.equals(oldCourseMembership.getRole(), newCourseMembership.getRole());
  }
}
