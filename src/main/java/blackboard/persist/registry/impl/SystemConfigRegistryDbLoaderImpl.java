/*
 * Loads SystemConfigRegistry rows through SystemConfigRegistryDbMap.MAP, either the one row for a
 * host name or every row.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.SystemConfigRegistry;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.SystemConfigRegistryDbLoader;

import java.util.List;

public class SystemConfigRegistryDbLoaderImpl extends NewBaseDbLoader<SystemConfigRegistry>
  implements SystemConfigRegistryDbLoader
{
  /**
   * Expects one row per HostName and uses loadObject, which is declared to throw
   * KeyNotFoundException. There is no connection parameter, so null is passed.
   */
  public SystemConfigRegistry loadByHostName( String hostName ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( SystemConfigRegistryDbMap.MAP );
    query.addWhere( "HostName", hostName );
    return loadObject( query, null );
  }

  public List<SystemConfigRegistry> loadAll() throws PersistenceException
  {
    // The query has no filter, so every row of the mapped table is returned.
    return loadList( new SimpleSelectQuery( SystemConfigRegistryDbMap.MAP ), null );
  }
}
