/*
 * Carries out portal role upkeep through the role, user and module-group loaders and persisters. A
 * delete moves each user whose primary portal role is being removed onto the default role, then
 * deletes the role. Saving an existing role copies its id, description and name onto the stored
 * copy, then gives the role's module group the new name as its title.
 */
package blackboard.platform.role.impl;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.PortalRoleDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.role.PortalRoleManager;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleGroupDbPersister;

import java.util.List;

public class PortalRoleManagerImpl implements PortalRoleManager
{
  @Override
  public void deletePortalRoles(String[] portalRoleIds)
    throws PersistenceException, ValidationException
  {
    if (portalRoleIds == null)
      return;

    // Loaded once and reused for every role in the array.
    PortalRole defaultRole = PortalRoleDbLoader.Default.getInstance().loadDefault();

    for (String portalRoleId : portalRoleIds) {
      Id idObj = Id.generateId(PortalRole.DATA_TYPE, portalRoleId);
      List<User> users = UserDbLoader.Default.getInstance().loadByPrimaryPortalRoleId(idObj);

      // Users are reassigned before the delete, so none is left pointing at a removed role.
      for (int x = 0; x < users.size(); x++) {
        User user = users.get(x);
        user.setPortalRoleId(defaultRole.getId());
        try
        {
          UserDbPersister.Default.getInstance().persist(user);
        } catch (ValidationException ve) {
          LogServiceFactory.getInstance().logError("Invalid or currupt data object error while deleting portal roles", ve);
          // Rethrowing ends the loop; roles earlier in the array have already been handled in this
          // call.
          throw ve;
        }
      }

      PortalRoleDbPersister.Default.getInstance().deleteById(idObj);
    }
  }

  @Override
  public void savePortalRole(PortalRole role)
    throws PersistenceException, ValidationException
  {
    Id roleId = role.getId();
    // A valid primary key means an update; anything else is saved as a new role and skips the
    // module-group step.
    boolean isExistingRole = Id.isValidPkId(roleId);
    if (isExistingRole)
    {
      // Copying onto the stored role keeps its other persisted fields as loaded, instead of taking
      // them from the argument.
      PortalRole existingRole = loadPortalRoleById(role.getId());
      existingRole.setRoleID(role.getRoleID());
      existingRole.setDescription(role.getDescription());
      existingRole.setRoleName(role.getRoleName());
      role = existingRole;
    }

    PortalRoleDbPersister persister = PortalRoleDbPersister.Default.getInstance();
    persister.persist(role);

    if (isExistingRole)
    {
      // Runs only after the role has been persisted, so the group title matches the saved name.
      ModuleGroup mgroup = ModuleGroupDbLoader.Default.getInstance().loadByPortalRoleId(roleId);
      mgroup.setTitle(role.getRoleName());
      ModuleGroupDbPersister.Default.getInstance().persist(mgroup);
    }
  }

  @Override
  public PortalRole loadPortalRoleById(Id portalRoleId)
    throws KeyNotFoundException, PersistenceException
  {
    return PortalRoleDbLoader.Default.getInstance().loadById(portalRoleId);
  }
}
