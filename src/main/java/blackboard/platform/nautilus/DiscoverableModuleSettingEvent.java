package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;

import java.util.Set;

/**
 * A notification event type as the settings pages show it: its localized name, the course tool
 * it belongs to and the course roles it applies to.
 */
public class DiscoverableModuleSettingEvent
{
  private final String _localizedEventName;
  private final CourseNavigationApplicationType _parentToolType;
  private final Set<CourseMembership.Role> _applicableRoles;

  /**
   * The role set is kept, not copied, so later changes to it show through getApplicableRoles.
   */
  public DiscoverableModuleSettingEvent( String localizedEventName, CourseNavigationApplicationType parentToolType,
                                         Set<CourseMembership.Role> applicableRoles )
  {
    _localizedEventName = localizedEventName;
    _parentToolType = parentToolType;
    _applicableRoles = applicableRoles;
  }

  public String getLocalizedEventName()
  {
    return _localizedEventName;
  }

  public CourseNavigationApplicationType getParentToolType()
  {
    return _parentToolType;
  }

  public Set<CourseMembership.Role> getApplicableRoles()
  {
    return _applicableRoles;
  }
}
