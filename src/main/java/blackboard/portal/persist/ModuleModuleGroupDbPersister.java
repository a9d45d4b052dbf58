/*
 * Declares writes and deletes for module-to-group links, each paired with an overload that takes a
 * caller's Connection; instances come from the Default factory under TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleModuleGroup;

import java.sql.Connection;

/**
 * DAO for saving and deleting the module groups a module is shown to.
 */
public interface ModuleModuleGroupDbPersister extends Persister
{
  String TYPE = "ModuleModuleGroupDbPersister";

  DbPersisterFactory<ModuleModuleGroupDbPersister> Default = DbPersisterFactory.newInstance(ModuleModuleGroupDbPersister.class, TYPE);

  void persist(ModuleModuleGroup target) throws ValidationException, PersistenceException;

  void persist(ModuleModuleGroup target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Removes one link by the link's own id, leaving the module's other links in place.
   */
  void deleteById(Id id) throws PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;

  /**
   * Removes all links of the given module at once, keyed by module id rather than link id.
   */
  void deleteByModuleId(Id moduleId) throws PersistenceException;

  void deleteByModuleId(Id moduleId, Connection con) throws PersistenceException;
}
