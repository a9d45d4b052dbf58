/*
 * Saves single recipients and deletes all recipients of a list on a caller-supplied connection;
 * Default.getInstance resolves the implementation registered under TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

public interface RecipientDbPersister extends Persister
{
  public static final String TYPE = "RecipientDbPersister";

  void persist(RecipientImpl recipient, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes by list id, not by recipient id, so every recipient of that list goes at once.
   */
  void deleteByListId(Id listId, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static RecipientDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (RecipientDbPersister) pm.getPersister(TYPE);
    }
  }
}
