package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleLayout;

import java.sql.Connection;

/**
 * DAO for saving and deleting the placement of modules on layouts.
 */
public interface ModuleLayoutDbPersister extends Persister
{
  String TYPE = "ModuleLayoutDbPersister";

  DbPersisterFactory<ModuleLayoutDbPersister> Default = DbPersisterFactory.newInstance(ModuleLayoutDbPersister.class, TYPE);

  /**
   * One module on one layout; the family-wide delete below covers every layout of a family at
   * once.
   */
  void persist(ModuleLayout target) throws ValidationException, PersistenceException;

  void persist(ModuleLayout target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Removes one placement by its own id; the module's placements on other layouts stay.
   */
  void deleteById(Id id) throws PersistenceException;

  /**
   * Only the delete below has no overload taking a Connection.
   */
  void deleteById(Id id, Connection con) throws PersistenceException;

  /**
   * Removes the module from every layout of the layout family.
   */
  void deleteByModuleIdAndLayoutFamilyId(Id moduleId, Id layoutFamilyId) throws PersistenceException;
}
