/*
 * Loads one recipient list by id on the caller's connection; Default.getInstance resolves the
 * implementation registered under TYPE in the database persistence manager.
 */
package blackboard.platform.listmanager.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.listmanager.RecipientList;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Loads recipient lists (materialized lists with their recipients).
 */
public interface RecipientListDbLoader extends Loader
{
  public static final String TYPE = "RecipientListDbLoader";

  RecipientList loadById(Id id, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static RecipientListDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Repeats the lookup on each call, and the cast throws ClassCastException if the registered
      // loader has another type.
      return (RecipientListDbLoader) pm.getLoader(TYPE);
    }
  }
}
