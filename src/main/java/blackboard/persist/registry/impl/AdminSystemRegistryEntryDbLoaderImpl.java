/*
 * Loads one administration-database setting by matching its Key property in a single select on the
 * admin system registry map.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.AdminSystemRegistryEntryDbLoader;

import java.sql.Connection;

/**
 * Loads the settings of the administration database by key.
 */
public class AdminSystemRegistryEntryDbLoaderImpl extends NewBaseDbLoader<AdminSystemRegistryEntry>
    implements AdminSystemRegistryEntryDbLoader
{
  @Override
  public AdminSystemRegistryEntry loadByKey(String key) throws KeyNotFoundException, PersistenceException
  {
    // The overload without a connection passes null, so both paths share the query below.
    return loadByKey(key, null);
  }

  @Override
  public AdminSystemRegistryEntry loadByKey(String key, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AdminSystemRegistryEntryDbMap.MAP);
    // Key is the property name that AdminSystemRegistryEntryDbMap gives to the registry_key
    // column.
    query.addWhere("Key", key);
    return super.loadObject(query, con);
  }
}
