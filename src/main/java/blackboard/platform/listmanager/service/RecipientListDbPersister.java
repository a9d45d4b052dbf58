/*
 * Saves and deletes recipient lists on a connection the caller supplies; Default.getInstance
 * fetches the implementation registered under TYPE from the database persistence manager.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.listmanager.RecipientList;

import java.sql.Connection;

public interface RecipientListDbPersister extends Persister
{
  /**
   * Registry key that Default passes to getPersister.
   */
  public static final String TYPE = "RecipientListDbPersister";

  void persist(RecipientList list, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static RecipientListDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looks the persister up afresh on every call and casts it to this interface.
      return (RecipientListDbPersister) pm.getPersister(TYPE);
    }
  }
}
