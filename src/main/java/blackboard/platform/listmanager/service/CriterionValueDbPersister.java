/*
 * Write contract for criterion values: saving one value and deleting by criterion id. Its Default
 * helper returns the persister registered under TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.listmanager.CriterionValue;

import java.sql.Connection;

public interface CriterionValueDbPersister extends Persister
{
  /**
   * Key under which the database persistence manager holds the implementation; Default passes it
   * to getPersister.
   */
  public static final String TYPE = "CriterionValueDbPersister";

  /**
   * Can raise a ValidationException as well as a PersistenceException, so callers handle both.
   */
  void persist(CriterionValue value, Connection con) throws ValidationException, PersistenceException;

  void deleteByCriteriaId(Id criterionId, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static CriterionValueDbPersister getInstance() throws PersistenceException
    {
      // Looked up on every call through the persister registry of the database persistence
      // manager.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (CriterionValueDbPersister) pm.getPersister(TYPE);
    }
  }
}
