package blackboard.platform.plugin;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * DAO for saving and removing plugins rows.
 */
public interface PlugInDbPersister extends Persister
{
  String TYPE = "PlugInDbPersister";

  /**
   * Gives the persister implementation that is registered under TYPE.
   */
  DbPersisterFactory<PlugInDbPersister> Default = DbPersisterFactory.newInstance(PlugInDbPersister.class, TYPE);

  /**
   * The one-argument form passes on a null connection.
   */
  void persist(PlugIn plugIn) throws ValidationException, PersistenceException;

  void persist(PlugIn plugIn, Connection con) throws ValidationException, PersistenceException;

  /**
   * Removes the plug-in and everything it registered.
   */
  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes what the plug-in registered (content handlers, module types) but keeps its row, so an
   * update can install over it.
   */
  void clearForUpdateById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
