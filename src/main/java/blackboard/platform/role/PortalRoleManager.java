/*
 * Declares deleting, saving and loading of portal roles; only the delete and save methods carry
 * @Transaction.
 */
package blackboard.platform.role;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

public interface PortalRoleManager
{
  @Transaction
  void deletePortalRoles(String[] portalRoleIds) throws PersistenceException, ValidationException;

  @Transaction
  void savePortalRole(PortalRole role) throws PersistenceException, ValidationException;

  PortalRole loadPortalRoleById(Id portalRoleId) throws KeyNotFoundException, PersistenceException;
}
