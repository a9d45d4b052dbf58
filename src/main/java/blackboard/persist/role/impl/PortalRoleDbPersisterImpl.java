package blackboard.persist.role.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.role.PortalRoleDbPersister;
import blackboard.platform.security.SecurityUtil;
import blackboard.portal.persist.impl.PortalBrandingDAO;

import java.sql.Connection;

/**
 * Persists and deletes portal roles, clearing both role caches after every successful change.
 */
public class PortalRoleDbPersisterImpl extends NewBaseDbPersister<PortalRole> implements PortalRoleDbPersister
{
  private final PersistPermission _persistPermission =
    new PersistPermission("PortalRole", "persist");
  private final PersistPermission _deletePermission1 =
    new PersistPermission("PortalRole", "delete");

  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm ,appVersion);
  }


/**
   * Persist a PortalRole object. This can be either a newly created object not 
   * yet stored in the database, or an already existing object from the database
   * that has been updated. 
   *
   * @param portalRole PortalRole object to persist. Cannot be null.
   * @throws ValidationException in case validation fails
   * @throws PersistenceException if some other error occurs during persist operation
   */
  public void persist(PortalRole portalRole) throws ValidationException, PersistenceException
  {
    persist(portalRole, null);
  }

  /**
   * Persist a PortalRole object. This can be either a newly created object not yet stored in the 
   * database, or an already existing object from the database that has been updated.
   *
   * @param portalRole PortalRole object to persist. Cannot be null.
   * @param con The connection for the operation.
   * @throws ValidationException in case validation fails
   * @throws PersistenceException if some other error occurs during persist operation
   */
  public void persist(PortalRole portalRole, Connection con)
    throws ValidationException, PersistenceException
  {

    // The permission check runs before any write, so a caller without it changes nothing and
    // clears no cache.
    SecurityUtil.checkPermission(_persistPermission);

    super.doPersist(PortalRoleDbMap.MAP, portalRole, con);

    // Caches are cleared only after the write returns; a failed persist leaves them as they were.
    notifyCache();
    // Every user's cached roles are flushed, since any of them may hold a copy of the changed
    // role.
    UserPortalRoleCache.getInstance().flushAll();
  }


  /**
   * Delete a PortalRole by its id.
   *
   * @param id Id of the PortalRole object to delete. Cannot be Unset. 
   * @throws PersistenceException if an error occurs during delete operation
   */
  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }


  /**
   * Delete a PortalRole by its id.
   *
   * @param id Id of the PortalRole object to delete. Cannot be Unset.
   * @param con The connection for the operation.
   * @throws PersistenceException if an error occurs during delete operation
   */
  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    // Delete has its own permission, distinct from persist.
    SecurityUtil.checkPermission(_deletePermission1);

    DeleteProcedureQuery query = new DeleteProcedureQuery(PortalRoleDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);

    notifyCache();
    // Branding entries are evicted as well on delete, in addition to the role caches.
    PortalBrandingDAO.get().evictAll();
    UserPortalRoleCache.getInstance().flushAll();
  }

  /*
   * Notifies the portal role loader to refresh its cache.
   */
  private void notifyCache() throws PersistenceException
  {
    // Asks the persistence manager to refresh the loader registered under this name, which should
    // drop its CoreCache entries.
    _pm.refreshLoader("PortalRoleDbLoader");
  }
}
