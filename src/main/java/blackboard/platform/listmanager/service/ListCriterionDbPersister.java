/*
 * Saves and deletes list criteria on a JDBC connection the caller passes in; callers get the
 * implementation through Default.getInstance, which looks it up by TYPE in the database
 * persistence manager.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.listmanager.ListCriterion;

import java.sql.Connection;

public interface ListCriterionDbPersister extends Persister
{
  /**
   * Key that Default passes to getPersister.
   */
  public static final String TYPE = "ListCriterionDbPersister";

  void persist(ListCriterion criterion, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;

  void deleteByListDefId(Id listDefId, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static ListCriterionDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The lookup runs again on each call, and the cast throws ClassCastException if something of
      // another type is registered under TYPE.
      return (ListCriterionDbPersister) pm.getPersister(TYPE);
    }
  }
}
