/*
 * Declares the lookup of one administration-database setting by its key, with an overload that
 * runs on the caller's java.sql.Connection.
 */
package blackboard.persist.registry;

import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * Loads the settings of the administration database by key.
 */
public interface AdminSystemRegistryEntryDbLoader extends Loader
{
  AdminSystemRegistryEntry loadByKey( String key ) throws KeyNotFoundException, PersistenceException;

  AdminSystemRegistryEntry loadByKey( String key, Connection con ) throws KeyNotFoundException, PersistenceException;
}
