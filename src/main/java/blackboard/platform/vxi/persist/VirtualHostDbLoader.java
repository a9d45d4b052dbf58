/*
 * Loader contract for virtual hosts. Each lookup comes in one form without a Connection and one
 * with a caller's Connection, so it can join the caller's database work. Default.getInstance
 * fetches the implementation registered under the name VirtualHostDbLoader from the database
 * persistence manager and casts it.
 */
package blackboard.platform.vxi.persist;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.vxi.data.VirtualHost;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the host names of virtual installations (table <code>bb_instance_host</code>).
 */
public interface VirtualHostDbLoader extends Loader
{
  List<VirtualHost> loadAll() throws PersistenceException;

  List<VirtualHost> loadAll( Connection con ) throws PersistenceException;

  List<VirtualHost> loadAllByVirtualInstallationId( Id id ) throws PersistenceException;

  List<VirtualHost> loadAllByVirtualInstallationId( Id id, Connection con ) throws PersistenceException;

  /**
   * Single-row lookups declare KeyNotFoundException for an id or hostname with no matching row;
   * the list lookups do not.
   */
  VirtualHost loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  VirtualHost loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  VirtualHost loadByHostname( String hostname ) throws KeyNotFoundException, PersistenceException;

  VirtualHost loadByHostname( String hostname, Connection con ) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    /**
     * Looks the loader up again on every call instead of caching it; a loader of another type
     * under that name fails the cast with ClassCastException.
     */
    public static VirtualHostDbLoader getInstance() throws PersistenceException
    {
      return (VirtualHostDbLoader) PersistenceServiceFactory.getInstance().getDbPersistenceManager()
          .getLoader( "VirtualHostDbLoader" );
    }
  }
}
