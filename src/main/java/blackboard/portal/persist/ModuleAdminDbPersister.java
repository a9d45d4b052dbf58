/*
 * Declares saving module administrator records and removing one, each with and without the
 * caller's JDBC Connection. Default yields the implementation, keyed by TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleAdmin;

import java.sql.Connection;

/**
 * DAO for saving and deleting module administrators.
 */
public interface ModuleAdminDbPersister extends Persister
{
  String TYPE = "ModuleAdminDbPersister";

  DbPersisterFactory<ModuleAdminDbPersister> Default = DbPersisterFactory.newInstance(ModuleAdminDbPersister.class, TYPE);

  void persist(ModuleAdmin target) throws ValidationException, PersistenceException;

  void persist(ModuleAdmin target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes by the module id and user id pair, module first; both are Id, so swapping them still
   * compiles.
   */
  void deleteByModuleIdAndUserId(Id moduleId, Id userId) throws PersistenceException;

  void deleteByModuleIdAndUserId(Id moduleId, Id userId, Connection con) throws PersistenceException;
}
