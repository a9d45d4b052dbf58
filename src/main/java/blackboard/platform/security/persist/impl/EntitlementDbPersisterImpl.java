/*
 * Writes and deletes entitlement rows through the EntitlementDbMap mapping, then flushes the whole
 * entitlement cache after each write or delete returns. The overloads without a connection pass
 * null to the two-argument versions, which hand it to the base persister. init first runs the base
 * initialization and then names the "Entitlement" permissions.
 */
package blackboard.platform.security.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.persist.EntitlementDbPersister;

import java.sql.Connection;

/**
 * Data persister for Entitlement objects (the entitlements a plug-in defines).
 */
public class EntitlementDbPersisterImpl extends NewBaseDbPersister<Entitlement> implements EntitlementDbPersister
{
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    initPermissions("Entitlement");
  }

  public void persist(Entitlement target) throws ValidationException, PersistenceException
  {
    persist(target, (Connection) null);
  }

  public void persist(Entitlement target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(EntitlementDbMap.MAP, target, con);
    // Role lists name entitlements by uid, so every cached list may change.
    EntitlementCache.getInstance().flushAllEntitlements();
  }

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, (Connection) null);
  }

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The delete goes through the map's delete procedure, with the id as its only parameter.
    DeleteProcedureQuery query = new DeleteProcedureQuery(EntitlementDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
    // The flush happens only after runQuery returns, so a failed delete throws before the cache is
    // touched.
    EntitlementCache.getInstance().flushAllEntitlements();
  }
}
