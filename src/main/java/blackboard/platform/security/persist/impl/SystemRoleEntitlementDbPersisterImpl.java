package blackboard.platform.security.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.SystemRoleEntitlementDbLoader;
import blackboard.platform.security.persist.SystemRoleEntitlementDbPersister;

import java.sql.Connection;

/**
 * Data persister for SystemRoleEntitlement objects.
 * In general, only this class should be used for persisting SystemRoleEntitlements
 *
 *
 */
public class SystemRoleEntitlementDbPersisterImpl extends NewBaseDbPersister<RoleEntitlement>
  implements SystemRoleEntitlementDbPersister
{

  public SystemRoleEntitlementDbPersisterImpl()
  {
    super();
  }

  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // Sets up the permission checks for this object type; deleteById relies on the delete
    // permission created here.
    initPermissions("SystemRoleEntitlement");
  }
  
  /**
   * persist the SystemRoleEntitlement
   * @param cre the system role entitlement object to persist
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(RoleEntitlement cre) throws ValidationException, PersistenceException
  {
    // Passes no connection of its own and leaves the choice of connection to the overload below.
    persist(cre, (Connection)null);
  }

  /**
   * persist the SystemRoleEntitlement
   * @param cre the system role entitlement object to persist
   * @param con a database connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(RoleEntitlement cre, Connection con) throws ValidationException, PersistenceException
  {    
    // If the write throws, notifyCache below is never reached and the cache keeps its entries for
    // this role.
    super.doPersist(SystemRoleEntitlementDbMap.MAP, cre, con);
    // The cache is flushed after the write so later lookups for this role reload from the
    // database.
    notifyCache(cre.getRoleIdentifier());
  }

  /**
   * Same as deleteById(id, con) with no connection given.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, (Connection)null);
  }
  /**
   * deletes the SystemRoleEntitlement
   * @param id the id of the object to delete
   * @param con a database connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The permission check comes first, so a caller without delete rights reaches neither the
    // database nor the cache.
    SecurityUtil.checkPermission(_deletePermission);
    
    //load the entitlement first so its role can be flushed from the cache afterwards
    SystemRoleEntitlementDbLoader loader = SystemRoleEntitlementDbLoader.Default.getInstance();
    // This load uses its own connection rather than con, and a missing id throws
    // KeyNotFoundException before anything is deleted.
    RoleEntitlement entitlement = loader.loadById(id);
    String sRoleVal = entitlement.getRoleIdentifier();
    
    DeleteProcedureQuery query = new DeleteProcedureQuery(SystemRoleEntitlementDbMap.MAP);
    query.addParameter("id", id);
    // Only the delete runs on con; the cache flush below follows at once and does not wait for the
    // caller to commit con.
    super.runQuery(query, con);
    // The role value was read before the delete because the row no longer exists afterwards.
    notifyCache(sRoleVal);
  }
  
  /**
   * helper method to notify the EntitlementCache that something in it should be flushed.
   */
  private void notifyCache(String sRoleVal)
  {
    EntitlementCache cache = EntitlementCache.getInstance();
    // Any exception from the targeted flush, runtime ones included, leads to the full flush below
    // instead of reaching the caller of persist or deleteById.
    try
    {
      // Only the entry for this one system role is dropped, leaving other roles cached.
      cache.flushEntitlementsByRoleName(EntitlementCache.TYPE_SYSTEM_ROLE, sRoleVal);
    }
    catch(Exception e)
    {
      String msg = "Error flushing system-role entitlement cache. Flushing the entire entitlement cache instead.";
      LogServiceFactory.getInstance().logError("Error flushing system-role entitlement cache. Flushing the entire entitlement cache instead.", e);
      // If the targeted flush fails, every entry is cleared instead, so a stale entitlement list
      // is never kept.
      cache.flushAllEntitlements();
    }
  }

}
