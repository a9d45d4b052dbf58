/*
 * Declares saving and deleting of portal modules by id, each with and without the caller's JDBC
 * Connection. Default yields the implementation, keyed by TYPE. Saving also declares
 * ValidationException; deleting declares only PersistenceException.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.Module;

import java.sql.Connection;

/**
 * DAO for saving and deleting modules.
 */
public interface ModuleDbPersister extends Persister
{
  String TYPE = "ModuleDbPersister";

  DbPersisterFactory<ModuleDbPersister> Default = DbPersisterFactory.newInstance(ModuleDbPersister.class, TYPE);

  void persist(Module target) throws ValidationException, PersistenceException;

  void persist(Module target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;
}
