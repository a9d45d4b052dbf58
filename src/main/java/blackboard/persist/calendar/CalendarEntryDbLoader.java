package blackboard.persist.calendar;

import blackboard.base.BbList;
import blackboard.data.calendar.CalendarEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;

/**
 * Calendar persistence class used to load data from a database.
 */
@PublicAPI
public interface CalendarEntryDbLoader extends Loader
{
  /** The key under which this loader is registered with the persistence manager. */
  public final static String TYPE = "CalendarEntryDbLoader";


  /**
   * Helper class which retrieves the single instance of this persistence layer interface.
   */
  static final class Default
  {
    /**
     * Method which returns the default instance of this persistence layer class. Equivalent to calling <code>
     * PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader(CalendarEntryDbLoader.TYPE)</code>.
     */
    public static CalendarEntryDbLoader getInstance() throws PersistenceException
    {
      // The lookup goes through the persistence manager on every call, so callers always get
      // whatever loader is registered under TYPE at that moment.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the object registered under TYPE implementing this interface; a
      // different registration fails here with a ClassCastException.
      return (CalendarEntryDbLoader)pm.getLoader(TYPE);
    }
  }


  /**
   * Loads a CalendarEntry object using the given id.
   *
   * @param id
   *          the id of the object to load.
   */
  public CalendarEntry loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a CalendarEntry object using the given id, and the provided Connection.
   *
   * @param id
   *          the id of the object to load.
   * @param con
   *          the connection to use.
   */
  public CalendarEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;


  /**
   * Loads a collection of CalendarEntry objects using the given event type.
   *
   * @param type
   *          the event type to use as filter
   */
  public BbList<CalendarEntry> loadByType(CalendarEntry.Type type) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given event type, and Connection.
   *
   * @param type
   *          the event type to use as filter
   * @param con
   *          the connection to use.
   */
  public BbList<CalendarEntry> loadByType(CalendarEntry.Type type, Connection con) throws KeyNotFoundException,
      PersistenceException;


  /**
   * Loads a collection of CalendarEntry objects using the given event type, start and end dates.
   *
   * @param type
   *          the event type to use as filter
   * @param startDate
   *          the start date range.
   * @param endDate
   *          the end date range.
   */
  public BbList<CalendarEntry> loadByType(CalendarEntry.Type type, Calendar startDate, Calendar endDate) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given event type, start and end dates, and connection.
   *
   * @param type
   *          the event type to use as filter
   * @param startDate
   *          the start date range.
   * @param endDate
   *          the end date range.
   * @param con
   *          the connection to use.
   */
  public BbList<CalendarEntry> loadByType(CalendarEntry.Type type, Calendar startDate, Calendar endDate, Connection con)
      throws KeyNotFoundException, PersistenceException;


  /**
   * Loads a collection of CalendarEntry objects using the given course id.
   *
   * @param courseId
   *          the course id to use as filter.
   */
  public BbList<CalendarEntry> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given course id and connection.
   *
   * @param courseId
   *          the course id to use as filter.
   * @param con
   *          the connection to use.
   */
  public BbList<CalendarEntry> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException;


  /**
   * Loads a collection of CalendarEntry objects using the given course id and date range.
   *
   * @param courseId
   *          the course id to use as filter.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   */
  public BbList<CalendarEntry> loadByCourseId(Id courseId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given course id, date range and connection.
   *
   * @param courseId
   *          the course id to use as filter.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   * @param con
   *          the connection to use.
   */
  public BbList<CalendarEntry> loadByCourseId(Id courseId, Calendar startDate, Calendar endDate, Connection con)
      throws KeyNotFoundException, PersistenceException;


  /**
   * Loads a collection of CalendarEntry objects using the given createdBy user ID.
   *
   * @param creatorUserId
   *          Id of the user who created these objects.
   */
  public BbList<CalendarEntry> loadByCreatorUserId(Id creatorUserId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given createdBy user ID, date range, and db connection.
   *
   * @param creatorUserId
   *          Id of the user who created these objects.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   * @param con
   *          the connection to use.
   */
  public BbList<CalendarEntry> loadByCreatorUserId(Id creatorUserId, Calendar startDate, Calendar endDate,
      Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given createdBy user ID and date range.
   *
   * @param creatorUserId
   *          Id of the user who created these objects.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   */
  public BbList<CalendarEntry> loadByCreatorUserId(Id creatorUserId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given user ID.
   *
   * @param userId
   *          Id of the user who has access to these objects.
   */
  public BbList<CalendarEntry> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given user ID, date range and db connection.
   *
   * @param userId
   *          Id of the user who has access to these objects.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   * @param con
   *          the connection to use.
   */
  public BbList<CalendarEntry> loadByUserId(Id userId, Calendar startDate, Calendar endDate, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given user ID and date range.
   *
   * @param userId
   *          Id of the user who has access to these objects.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   */
  public BbList<CalendarEntry> loadByUserId(Id userId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given user ID and db connection.
   *
   * @param userId
   *          Id of the user who has access to these objects.
   * @param con
   *          the connection to use.
   */
  public BbList<CalendarEntry> loadByUserId(Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given course ID, user Id, and date range.
   *
   * @param courseId
   *          Id of the course
   * @param userId
   *          Id of the user who has access to these objects.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   */
  public BbList<CalendarEntry> loadByCourseIdAndUserId(Id courseId, Id userId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a collection of CalendarEntry objects using the given course ID, user Id, and date range.
   *
   * @param courseId
   *          Id of the course
   * @param userId
   *          Id of the user who has access to these objects.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   * @param con
   *          the connection to use.
   */
  public BbList<CalendarEntry> loadByCourseIdAndUserId(Id courseId,
                                                       Id userId,
                                                       Calendar startDate,
                                                       Calendar endDate,
                                                       Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all personal calendar entries for a particular user.
   *
   * @param userId
   *          Id of the user who has access to these objects.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   */
  public BbList<CalendarEntry> loadPersonalByUserId(Id userId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all personal calendar entries for a particular user.
   *
   * @param userId
   *          Id of the user who has access to these objects.
   * @param startDate
   *          Start date to use as a filter.
   * @param endDate
   *          End date to use as filter.
   * @param con
   *          the connection to use.
   */
  public BbList<CalendarEntry> loadPersonalByUserId(Id userId, Calendar startDate, Calendar endDate, Connection con)
      throws KeyNotFoundException, PersistenceException;
}
