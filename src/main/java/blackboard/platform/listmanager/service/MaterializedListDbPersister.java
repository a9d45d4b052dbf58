/*
 * Saves and deletes materialized lists on a caller-supplied connection and can purge orphans;
 * Default.getInstance resolves the implementation by TYPE through the database persistence
 * manager.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.listmanager.MaterializedList;

import java.sql.Connection;

public interface MaterializedListDbPersister extends Persister
{
  public static final String TYPE = "MaterializedListDbPersister";

  void persist(MaterializedList list, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;

  /**
   * Works across all lists rather than one id, so it takes only the connection.
   */
  void deleteOrphans(Connection con) throws PersistenceException;

  public static final class Default
  {
    public static MaterializedListDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if another kind of persister is registered under TYPE.
      return (MaterializedListDbPersister) pm.getPersister(TYPE);
    }
  }
}
