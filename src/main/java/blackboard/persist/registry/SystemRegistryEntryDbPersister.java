/*
 * Declares, as public API, how system registry entries are saved and deleted by id or by key. Each
 * call has an overload that takes the caller's java.sql.Connection.
 */
package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;

@PublicAPI
public interface SystemRegistryEntryDbPersister extends Persister
{
  void persist( SystemRegistryEntry entry ) throws ValidationException, PersistenceException;

  void persist( SystemRegistryEntry entry, Connection con ) throws ValidationException, PersistenceException;

  void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes by the entry's key string, as an alternative to deleteById when the Id is not at hand.
   */
  void deleteByKey( String key ) throws KeyNotFoundException, PersistenceException;

  void deleteByKey( String key, Connection con ) throws KeyNotFoundException, PersistenceException;

  public final static String TYPE = "SystemRegistryEntryDbPersister";

  /**
   * Shared factory built from this interface and the TYPE name.
   */
  final static DbPersisterFactory<SystemRegistryEntryDbPersister> Default =
      DbPersisterFactory.newInstance( SystemRegistryEntryDbPersister.class, TYPE );
}
