/*
 * Declares how host configuration records are saved and deleted by id, each call with an overload
 * that takes the caller's java.sql.Connection.
 */
package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemConfigRegistry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Stores the configuration properties of application hosts.
 */
public interface SystemConfigRegistryDbPersister extends Persister
{
  String TYPE = "SystemConfigRegistryDbPersister";

  /**
   * Shared factory built from this interface and the TYPE name.
   */
  DbPersisterFactory<SystemConfigRegistryDbPersister> Default =
      DbPersisterFactory.newInstance( SystemConfigRegistryDbPersister.class, TYPE );

  void persist( SystemConfigRegistry target ) throws ValidationException, PersistenceException;

  void persist( SystemConfigRegistry target, Connection con ) throws ValidationException, PersistenceException;

  /**
   * Deletion is by Id only; there is no delete by host name.
   */
  void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;
}
