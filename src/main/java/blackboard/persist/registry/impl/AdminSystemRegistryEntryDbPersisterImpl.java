/*
 * Saves an AdminSystemRegistryEntry by passing it, with AdminSystemRegistryEntryDbMap.MAP, to the
 * inherited doPersist on the caller's connection. There is no overload without a connection, and
 * nothing here loads or deletes.
 */
package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.registry.AdminSystemRegistryEntryDbPersister;

import java.sql.Connection;

/**
 * Stores the settings of the administration database.
 */
public class AdminSystemRegistryEntryDbPersisterImpl extends NewBaseDbPersister<AdminSystemRegistryEntry>
    implements AdminSystemRegistryEntryDbPersister
{
  @Override
  public void persist(AdminSystemRegistryEntry entry, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(AdminSystemRegistryEntryDbMap.MAP, entry, con);
  }
}
