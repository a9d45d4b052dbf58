/*
 * Reads virtual host rows from bb_instance_host into VirtualHost objects, building every SELECT
 * from VirtualHostDbMap.MAP, which also maps columns back to attributes. Each lookup comes as a
 * pair. One form takes a caller's Connection and builds the query. The other borrows an
 * administration connection, delegates to the first, and hands the connection back in a finally
 * block. Lists come from loadList and single rows from loadObject, and a failure to obtain a
 * connection is rethrown as PersistenceException.
 */
package blackboard.platform.vxi.persist.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of {@link VirtualHostDbLoader}.
 */
public class VirtualHostDbLoaderImpl extends NewBaseDbLoader<VirtualHost> implements VirtualHostDbLoader
{

  /**
   * @see blackboard.platform.vxi.persist.VirtualHostDbLoader#loadAll(java.sql.Connection)
   */
  @Override
  public List<VirtualHost> loadAll(Connection con) throws PersistenceException {

    // The query has no where clause, so every host row is loaded.
    SimpleSelectQuery query = new SimpleSelectQuery(VirtualHostDbMap.MAP);
    return loadList(query, con);
  }

  /**
   * @see blackboard.platform.vxi.persist.VirtualHostDbLoader#loadAll()
   */
  @Override
  public List<VirtualHost> loadAll() throws PersistenceException {

    Connection con = null;
    try {
      // If this call throws, con stays null, and the finally block still runs and passes that null
      // to the release call.
      con = ConnectionManager.getAdministrationConnection();
      return loadAll(con);
    } catch (ConnectionNotAvailableException cna) {
      // Wraps the connection failure so callers of this method see only PersistenceException.
      throw new PersistenceException(cna);
    } finally {
      ConnectionManager.releaseAdministrationConnection(con);
    }

  }

  /**
   * @see blackboard.platform.vxi.persist.VirtualHostDbLoader#loadAllByVirtualInstallationId(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public List<VirtualHost> loadAllByVirtualInstallationId(Id id, Connection con) throws PersistenceException {

    SimpleSelectQuery query = new SimpleSelectQuery(VirtualHostDbMap.MAP);
    // Filters on the VirtualInstallationId attribute, which the map ties to the bb_instance_pk1
    // column, so only hosts of that installation come back.
    query.addWhere("VirtualInstallationId", id);
    return loadList(query, con);
  }

  /**
   * @see blackboard.platform.vxi.persist.VirtualHostDbLoader#loadAllByVirtualInstallationId(blackboard.persist.Id)
   */
  @Override
  public List<VirtualHost> loadAllByVirtualInstallationId(Id id) throws PersistenceException {

    Connection con = null;
    try {
      con = ConnectionManager.getAdministrationConnection();
      return loadAllByVirtualInstallationId(id, con);
    } catch (ConnectionNotAvailableException cna) {
      throw new PersistenceException(cna);
    } finally {
      ConnectionManager.releaseAdministrationConnection(con);
    }

  }

  @Override
  public final VirtualHost loadById(Id id) throws KeyNotFoundException, PersistenceException {

    Connection con = null;
    try {
      con = ConnectionManager.getAdministrationConnection();
      return loadById(id, con);
    } catch (ConnectionNotAvailableException cna) {
      throw new PersistenceException(cna);
    } finally {
      ConnectionManager.releaseAdministrationConnection(con);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final VirtualHost loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VirtualHostDbMap.MAP);
    // Restricts on the id attribute, which maps to pk1. loadObject returns a single object, and
    // KeyNotFoundException is declared for the case of no match.
    query.addWhere("id", id);
    return loadObject(query, con);
  }

  /**
   * {@inheritDoc}
   * 
   * @see blackboard.platform.vxi.persist.VirtualHostDbLoader#loadByHostname(java.lang.String)
   */
  @Override
  public final VirtualHost loadByHostname(String hostname) throws KeyNotFoundException, PersistenceException
  {
    Connection con = null;
    try {
      con = ConnectionManager.getAdministrationConnection();
      return loadByHostname(hostname, con);
    } catch(ConnectionNotAvailableException cna) {
      throw new PersistenceException(cna);
    } finally {
      ConnectionManager.releaseAdministrationConnection(con);
    }
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see blackboard.platform.vxi.persist.VirtualHostDbLoader#loadByHostname(java.lang.String, java.sql.Connection)
   */
  @Override
  public final VirtualHost loadByHostname(String hostname, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VirtualHostDbMap.MAP);
    // Compares the given name with the hostname column. Because the result goes through
    // loadObject, one matching row is expected.
    query.addWhere("HostName", hostname);
    return loadObject(query, con);
  }

}
