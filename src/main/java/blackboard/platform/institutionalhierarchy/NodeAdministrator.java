/*
 * Holds a user together with the system roles that user has as an administrator of a node; the
 * list reference is stored and returned as given, so a change made through one holder is seen by
 * the other.
 */
package blackboard.platform.institutionalhierarchy;

import blackboard.data.user.User;
import blackboard.platform.security.SystemRole;

import java.util.List;

/**
 * A user administering a node, with the system roles held there.
 */
public class NodeAdministrator
{
  private final User _nodeAdmin;
  private final List<SystemRole> _adminSystemRoles;

  public NodeAdministrator(User nodeAdmin, List<SystemRole> adminSystemRoles)
  {
    _nodeAdmin = nodeAdmin;
    _adminSystemRoles = adminSystemRoles;
  }

  public User getNodeAdmin()
  {
    return _nodeAdmin;
  }

  public List<SystemRole> getAdminSystemRoles()
  {
    return _adminSystemRoles;
  }
}
