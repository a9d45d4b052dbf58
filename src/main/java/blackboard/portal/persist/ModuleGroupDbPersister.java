/*
 * Declares saving and deleting of module groups by id, each operation with and without the
 * caller's JDBC Connection. Default yields the implementation, keyed by TYPE. Saving can fail
 * validation as well as storage, while deleting declares only PersistenceException.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleGroup;

import java.sql.Connection;

/**
 * DAO for saving and deleting module groups.
 */
public interface ModuleGroupDbPersister extends Persister
{
  String TYPE = "ModuleGroupDbPersister";

  DbPersisterFactory<ModuleGroupDbPersister> Default = DbPersisterFactory.newInstance(ModuleGroupDbPersister.class, TYPE);

  void persist(ModuleGroup target) throws ValidationException, PersistenceException;

  void persist(ModuleGroup target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;
}
