/*
 * Declares how module layout order rows are saved, and supplies the shared Default factory, built
 * from this interface and TYPE, from which callers get an instance.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ModuleLayoutOrder;

import java.sql.Connection;

/**
 * DAO for saving module layout order rows.
 */
public interface ModuleLayoutOrderDbPersister
extends Persister
{
  String TYPE = "ModuleLayoutOrderDbPersister";

  DbPersisterFactory<ModuleLayoutOrderDbPersister> Default = DbPersisterFactory.newInstance(ModuleLayoutOrderDbPersister.class, TYPE);

  void persist(ModuleLayoutOrder target) throws ValidationException, PersistenceException;

  /**
   * Unlike the one-argument form, this overload declares no ValidationException, so callers
   * passing their own connection catch only PersistenceException.
   */
  void persist(ModuleLayoutOrder target, Connection con) throws PersistenceException;
}
