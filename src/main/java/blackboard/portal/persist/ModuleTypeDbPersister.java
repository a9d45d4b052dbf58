/*
 * Declares saving and deleting module types, each call paired with an overload taking a caller's
 * Connection; callers get an instance from the Default factory, which is built from this interface
 * and TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleType;

import java.sql.Connection;

/**
 * DAO for saving and deleting module types.
 */
public interface ModuleTypeDbPersister extends Persister
{
  String TYPE = "ModuleTypeDbPersister";

  DbPersisterFactory<ModuleTypeDbPersister> Default = DbPersisterFactory.newInstance(ModuleTypeDbPersister.class, TYPE);

  void persist(ModuleType target) throws ValidationException, PersistenceException;

  void persist(ModuleType target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes by id alone and, unlike persist, declares no ValidationException.
   */
  void deleteById(Id id) throws PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;
}
