/*
 * Reads virtual installation rows from bb_instance into VirtualInstallation objects, building each
 * SELECT from VirtualInstallationDbMap.MAP. It loads either every row or one row by id. Each comes
 * in a form that takes the caller's Connection and a form that borrows an administration
 * connection, delegates, and releases it in finally, rethrowing a missing connection as
 * PersistenceException.
 */
package blackboard.platform.vxi.persist.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualInstallationDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of {@link VirtualInstallationDbLoader}.
 *
 */
public class VirtualInstallationDbLoaderImpl extends NewBaseDbLoader<VirtualInstallation> implements VirtualInstallationDbLoader
{

  /**
   * @see blackboard.platform.vxi.persist.VirtualInstallationDbLoader#loadAll(java.sql.Connection)
   */
  @Override
  public List<VirtualInstallation> loadAll(Connection con) throws PersistenceException {

    // Without a where clause, every installation row is returned.
    SimpleSelectQuery query = new SimpleSelectQuery(VirtualInstallationDbMap.MAP);
    return loadList(query, con);
  }

  /**
   * @see blackboard.platform.vxi.persist.VirtualInstallationDbLoader#loadAll()
   */
  @Override
  public List<VirtualInstallation> loadAll() throws PersistenceException {

    Connection con = null;
    try {
      con = ConnectionManager.getAdministrationConnection();
      return loadAll(con);
    } catch (ConnectionNotAvailableException cna) {
      throw new PersistenceException(cna);
    } finally {
      ConnectionManager.releaseAdministrationConnection(con);
    }

  }

  @Override
  public final VirtualInstallation loadById(Id id) throws KeyNotFoundException, PersistenceException {

    Connection con = null;
    try {
      // If this throws, con is still null, and the finally block passes that null to the release
      // call.
      con = ConnectionManager.getAdministrationConnection();
      return loadById(id, con);
    } catch (ConnectionNotAvailableException cna) {
      throw new PersistenceException(cna);
    } finally {
      ConnectionManager.releaseAdministrationConnection(con);
    }
  }

  @Override
  public final VirtualInstallation loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VirtualInstallationDbMap.MAP);
    // Restricts on the id attribute, which maps to pk1. loadObject returns one object, and
    // KeyNotFoundException is declared for the case of no match.
    query.addWhere("id", id);
    return loadObject(query, con);
  }

}
