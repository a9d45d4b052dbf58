/*
 * Persister contract that saves StaffInfo records and deletes them by id, each with and without a
 * caller's JDBC Connection. persist declares ValidationException as well as PersistenceException.
 * The nested Default class gets the implementation from the database persistence manager using
 * TYPE.
 */
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.content.impl.StaffInfoDbPersisterImpl}.
 */
public interface StaffInfoDbPersister extends Persister
{
  public static final String TYPE = "StaffInfoDbPersister";

  public void persist(StaffInfo staffInfo) throws ValidationException, PersistenceException;

  public void persist(StaffInfo staffInfo, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static StaffInfoDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Uses getPersister, not getLoader, so TYPE must name a registered persister; the cast fails
      // if the object found is of another type.
      return (StaffInfoDbPersister)pm.getPersister(TYPE);
    }
  }
}
