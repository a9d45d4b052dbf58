package blackboard.persist.calendar;

import blackboard.data.ValidationException;
import blackboard.data.calendar.CalendarEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Calendar persistence class used to persist data to a database.
 */
@PublicAPI
public interface CalendarEntryDbPersister  extends Persister
{
  /**
   * The key under which this persister is registered with the persistence manager.
   */
  public final static String TYPE = "CalendarEntryDbPersister";

  /**
   * Helper class which retrieves the single instance of this persistence layer interface.
   */
  static final class Default
  {
    /**
     * Equivalent to calling <code>
     * PersistenceServiceFactory.getInstance().getDbPersistenceManager().getPersister(CalendarEntryDbPersister.TYPE)</code>.
     */
    public static CalendarEntryDbPersister getInstance() throws PersistenceException
    {
      // The persistence manager is fetched on every call, not cached, so the result always
      // reflects the current registration for TYPE.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the object registered under TYPE implementing this interface; anything
      // else fails here with a ClassCastException.
      return (CalendarEntryDbPersister)pm.getPersister(TYPE);
    }
  }

  /**
   * Persists a CalendarEntry into the database.
   *
   * @param obj
   *          the object to persist.
   */
  public void persist(CalendarEntry obj) throws ValidationException, PersistenceException;

  /**
   * Persists a CalendarEntry into the database.
   *
   * @param obj
   *          the object to persist.
   * @param con
   *          the existing connection to use.
   */
  public void persist(CalendarEntry obj, Connection con) throws ValidationException, PersistenceException;


  /**
   * Deletes a CalendarEntry based on the id.
   *
   * @param id
   *          the id of the object to delete.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes a CalendarEntry based on the id and connection.
   *
   * @param id
   *          the id of the object to delete.
   * @param con
   *          the connection to use.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
