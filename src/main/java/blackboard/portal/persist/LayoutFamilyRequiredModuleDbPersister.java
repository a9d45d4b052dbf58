/*
 * Declares saving links between a layout family and the modules it requires, and removing one
 * link. Each operation comes with and without the caller's JDBC Connection, and Default yields the
 * implementation, keyed by TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.LayoutFamilyRequiredModule;

import java.sql.Connection;

/**
 * DAO for saving and deleting the modules a layout family requires.
 */
public interface LayoutFamilyRequiredModuleDbPersister extends Persister
{
  String TYPE = "LayoutFamilyRequiredModuleDbPersister";

  DbPersisterFactory<LayoutFamilyRequiredModuleDbPersister> Default = DbPersisterFactory.newInstance(LayoutFamilyRequiredModuleDbPersister.class, TYPE);

  void persist(LayoutFamilyRequiredModule target) throws ValidationException, PersistenceException;

  void persist(LayoutFamilyRequiredModule target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes by the pair of module id and layout family id, module first; there is no delete by a
   * single record id. Both arguments are Id, so their order is not checked at compile time.
   */
  void deleteByModuleIdAndLayoutFamilyId(Id moduleId, Id layoutFamilyId) throws PersistenceException;

  void deleteByModuleIdAndLayoutFamilyId(Id moduleId, Id layoutFamilyId, Connection con) throws PersistenceException;
}
