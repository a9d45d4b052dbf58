/*
 * Declares how an administration-database setting is saved; the only method takes the caller's
 * java.sql.Connection, with no overload without one.
 */
package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Stores the settings of the administration database.
 */
public interface AdminSystemRegistryEntryDbPersister extends Persister
{
  void persist( AdminSystemRegistryEntry entry, Connection con ) throws ValidationException, PersistenceException;
}
