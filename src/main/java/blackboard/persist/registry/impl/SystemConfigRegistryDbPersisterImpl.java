/*
 * Persists and deletes SystemConfigRegistry rows using the bb_config_registry mapping. Both write
 * paths check a named permission first. When the caller passes no connection, they borrow an
 * administration connection and release it in finally. persist wraps doPersist in a transaction
 * run by the default ConnectionManager. A ConnectionNotAvailableException from borrowing the
 * connection is rethrown as a PersistenceException, so callers only need to handle the declared
 * persistence exceptions.
 */
package blackboard.persist.registry.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.registry.SystemConfigRegistry;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.registry.SystemConfigRegistryDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

public class SystemConfigRegistryDbPersisterImpl extends NewBaseDbPersister<SystemConfigRegistry> implements SystemConfigRegistryDbPersister
{
  /**
   * Separate permission objects guard writes and deletes; both name the SystemConfigRegistry
   * resource and differ only by action.
   */
  private final PersistPermission _persistPermission = new PersistPermission("SystemConfigRegistry", "persist");
  private final PersistPermission _deletePermission1 = new PersistPermission("SystemConfigRegistry", "delete");

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    // Adds nothing to the base initialisation.
    super.init(pm, appVersion);
  }
  
  /**
   * @see blackboard.persist.registry.SystemConfigRegistryDbPersister#persist(blackboard.data.registry.SystemConfigRegistry)
   */
  @Override
  public void persist(SystemConfigRegistry target) throws ValidationException,
                                                                            PersistenceException
  {
    persist(target, null);
  }

  @Override
  public void persist(final SystemConfigRegistry target, Connection con) throws ValidationException,
                                                                            PersistenceException
  {
    // Whether the connection is owned is recorded before con is reassigned; later con is non-null
    // either way and no longer shows who supplied it.
    final boolean ownsCon = (con == null);
    try
    {
      // The check runs before a connection is borrowed, so a denied call leaves con null and the
      // finally block releases nothing.
      SecurityUtil.checkPermission(_persistPermission);
      if(con == null)
      {
        con = ConnectionManager.getAdministrationConnection();
      }
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      // performTransaction receives the chosen connection and passes a connection into run, which
      // shadows the outer variable, so doPersist works inside that transaction.
      connMgr.performTransaction(new DatabaseTransaction("SystemConfigRegistryDbPersisterImpl.persist")
      {

        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          SystemConfigRegistryDbPersisterImpl.this.doPersist(SystemConfigRegistryDbMap.MAP, target, con);

        }

      }, con);

    }
    catch(ConnectionNotAvailableException cnfe)
    {
      // Only failure to obtain a connection is wrapped here; the persistence and validation
      // exceptions thrown by doPersist pass through unchanged.
      throw new PersistenceException(cnfe);
    }
    finally
    {
      // Only a connection borrowed above is released here; one the caller passed in stays open
      // for the caller.
      if(ownsCon && con != null)
      {
        ConnectionManager.releaseAdministrationConnection(con);
      }
    }
  }

  /**
   * @see blackboard.persist.registry.SystemConfigRegistryDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * @see blackboard.persist.registry.SystemConfigRegistryDbPersister#deleteById(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    final boolean ownsCon = (con == null);
    try
    {
      // Checked before any connection is borrowed, so a refusal leaves nothing to release.
      SecurityUtil.checkPermission(_deletePermission1);
      if(con == null)
      {
        con = ConnectionManager.getAdministrationConnection();
      }
      // Deletion uses the mapping's delete procedure keyed only by the "id" parameter.
      DeleteProcedureQuery query = new DeleteProcedureQuery(SystemConfigRegistryDbMap.MAP);
      query.addParameter("id", id);
      super.runQuery(query, con);
    }
    catch(ConnectionNotAvailableException cnfe)
    {
      throw new PersistenceException(cnfe);
    }
    finally
    {
      // Releases only a connection borrowed above; a connection the caller supplied stays open.
      if(ownsCon && con != null)
      {
        ConnectionManager.releaseAdministrationConnection(con);
      }
    }
  }
}
