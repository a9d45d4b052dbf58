package blackboard.platform.security;

import blackboard.data.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * One administrator of a domain with all the system roles held there.
 */
public class DomainAdminView
{
  private User _adminUser;
  /**
   * The primary role is kept apart from _systemRoles, which holds only the secondary ones.
   */
  private SystemRole _primarySystemRole;
  private final List<SystemRole> _systemRoles = new ArrayList<SystemRole>();

  public User getAdminUser()
  {
    return _adminUser;
  }

  public void setAdminUser(User adminUser)
  {
    _adminUser = adminUser;
  }

  public SystemRole getPrimarySystemRole()
  {
    return _primarySystemRole;
  }

  public void setPrimarySystemRole(SystemRole primarySystemRole)
  {
    _primarySystemRole = primarySystemRole;
  }

  /**
   * @return the secondary system roles held in the domain
   */
  public List<SystemRole> getSystemRoles()
  {
    // Returns the live list, not a copy, so changes made through it change this view.
    return _systemRoles;
  }

  public void addSystemRole(SystemRole role)
  {
    _systemRoles.add(role);
  }
}
