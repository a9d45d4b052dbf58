/*
 * Builds a new PortalRoleManagerImpl on each call and returns the PortalRoleManager that
 * TransactionInterfaceFactory produces from it and the interface.
 */
package blackboard.platform.role;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.role.impl.PortalRoleManagerImpl;

public class PortalRoleManagerFactory
{
  public static PortalRoleManager getInstance()
  {
    return TransactionInterfaceFactory.getInstance(PortalRoleManager.class, new PortalRoleManagerImpl());
  }
}
