package blackboard.persist.announcement;

import blackboard.base.BbList;
import blackboard.data.announcement.Announcement;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

/**
 * Loader for {@link Announcement}s
 *
 */
@PublicAPI
public interface AnnouncementDbLoader extends Loader
{
  /**
   * Loads an announcement by its id.
   *
   * @param id  the id of the announcement to load
   *
   * @return the loaded announcement
   */
  public Announcement loadById(Id id) throws KeyNotFoundException,
                                             PersistenceException;

  /**
   * Loads an announcement by its id using the specified connection.
   *
   * @param id  the id of the announcement to load
   * @param con the database connection to use
   *
   * @return the loaded announcement
   */
  public Announcement loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available announcements of the specific type
   * sorted by order num descending.
   *
   * @param type  the announcement type to look for
   * @return the list of announcement
   */
  public BbList<Announcement> loadByType(Announcement.Type type)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available announcements of the specific type
   * in descending order based on date.
   * 
   * @param type  the announcement type to look for
   * @param con the database connection to use
   *
   * @return the list of announcement
   */
  public BbList<Announcement> loadByType(Announcement.Type type, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available announcements of the specific
   * type in descending order based on date.
   *
   * @param type the announcement type to look for
   * @param includeUnavailable whether or not to include announcements that are NOT yet available
   * @return the list of announcements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, boolean includeUnavailable)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all available announcements of the specific
   * type in descending order based on date.
   * 
   * @param type  the announcement type to look for
   *
   * @return returns list of annoucements
   */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available announcements of the specific
   * type in descending order based on date.
   * 
   * @param type  the announcement type to look for
   * @param con the database connection to use
   *
   * @return returns list of annoucements
   */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, Connection con)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads up to the limit number of announcements of the
   * specific type in descending order based on date.
   * 
   * @param type  the announcement type to look for
   * @param limit the max number of annoucements to return
   *
   * @return the list of announcements
   */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, int limit)
    throws KeyNotFoundException, PersistenceException;

  /**
  * Loads up to the limit number of announcements of the
  * specific type in descending order based on date.
  * 
  * @param type  the announcement type to look for
  * @param limit the max number of annoucements to return
  * @param includeUnavailable whether to include unavailable announcements in the returned list
  * @param con the database connection to use
  *
  * @return the list of announcements
  */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, int limit, boolean includeUnavailable, Connection con)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all available announcements of the specific course
   * in descending order based on date.
   * 
   * @param courseId the id of the course
   *
   * @return the list of announcements
   */
  public BbList<Announcement> loadByCourseId(Id courseId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available announcements of the specific course
   * in descending order based on date.
   * 
   * @param courseId the id of the course
   * @param con the database connection to use
   *
   * @return the list of announcements
   */
  public BbList<Announcement> loadByCourseId(Id courseId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available system announcements for the specified
   * user in descending order based on date.
   * 
   * @param userId  the id of the user
   *
   * @return the list of announcements
   */
  public BbList<Announcement> loadAvailableByUserId(Id userId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available system announcements for the specified
   * user in descending order based on date.
   * 
   * @param userId  the id of the user
   * @param con the database connection to use
   *
   * @return the list of announcements
   */
  public BbList<Announcement> loadAvailableByUserId(Id userId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads up to the limit number of available system announcements
   * for the specified user in descending order based on date.
   * 
   * @param userId  the id of the user
   * @param limit the max number of annoucements to return
   * 
   * @return the list of announcements
   */
  public BbList<Announcement> loadAvailableByUserId(Id userId, int limit)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads up to the limit number of available system announcements
   * for the specified user in descending order based on date.
   * 
   * @param userId  the id of the user
   * @param limit the max number of annoucements to return
   * @param con the database connection to use
   * 
   * @return the list of announcements
   */
  public BbList<Announcement> loadAvailableByUserId(Id userId, int limit, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the available announcements for a course and optionally its associated courses.
   *
   * @param courseId the id of the course whose announcements to return
   * @param limit the max number of annoucements to return
   * @return returns a list of announcements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Announcement> loadAvailableByCourseId(Id courseId, int limit)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the available announcements for a course and optionally its associated courses.
   *
   * @param courseId the id of the course whose announcements to return
   * @param limit the max number of annoucements to return
   * @param con db connection
   * @return returns a list of announcements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Announcement> loadAvailableByCourseId(Id courseId, int limit, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the available announcements for a course and optionally its associated courses where the given user was also available.
   *
   * @param courseId the id of the course whose announcements to return
   * @param userId the id of the user whose availability also plays a part in what announcements are returned
   * @param limit the max number of annoucements to return
   * @param includeAssociatedCourses whether to include announcements from associated courses
   * @return returns a list of announcements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Announcement> loadAvailableByCourseIdAndUserId(Id courseId, Id userId, int limit, boolean includeAssociatedCourses)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the available announcements for a course and optionally its associated courses where the given user was also available.
   *
   * @param courseId the id of the course whose announcements to return
   * @param userId the id of the user whose availability also plays a part in what announcements are returned
   * @param limit the max number of annoucements to return
   * @param includeAssociatedCourses whether to include announcements from associated courses
   * @param con db connection
   * @return returns a list of announcements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Announcement> loadAvailableByCourseIdAndUserId(Id courseId, Id userId, int limit, boolean includeAssociatedCourses, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads announcements for a user that aren't currently available
   *
   * @param userId the id of the user
   * @return returns a list of announcements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Announcement> loadUnavailableByUserId(Id userId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads announcements for a user that aren't currently available
   *
   * @param userId the id of the user
   * @param limit the max number of annoucements to return
   * @return returns a list of announcements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Announcement> loadUnavailableByUserId(Id userId, int limit)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads announcements for a user that aren't currently available for a course and optionally its associated courses
   * @param userId the id of the user
   * @param limit the max number of annoucements to return
   * @param con db connection
   * @return returns list of announcements
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<Announcement> loadUnavailableByUserId(Id userId, int limit, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a maximum number of System login announcements that are:
   *   1. Permanent
   *   2. Available (not before the start date or after the end date)
   *   3. Set to show on login
   *
   * @param count the maximum number of announcements to load
   * @return list of announcements
   * @throws PersistenceException
   */
  public List<Announcement> getSystemLoginAnnouncements(int count)
      throws PersistenceException;
  
	/**
	 * Loads a list of Announcement items by the creator's user id.  If more
	 * than one match occurs, then all items will be returned.
	 * 
	 * @param creatorUserId
	 *            The id of the user to look for.
	 * 
	 * @return The matching list of Announcements.
	 * 
	 * @throws KeyNotFoundException
	 *             if no matches were found.
	 * @throws PersistenceException
	 *             if an error occurs connecting to the data store.
	 */
  public List<Announcement> loadByCreatorUserId(Id creatorUserId)
		throws KeyNotFoundException, PersistenceException;

	/**
	 * Loads a list of Announcement items by the creator's user id using the
	 * given database connection. If more than one match occurs, then all items
	 * will be returned.
	 * 
	 * @param creatorUserId
	 *            The id of the user to look for.
	 * 
	 * @return The matching list of Announcements.
	 * 
	 * @throws KeyNotFoundException
	 *             if no matches were found.
	 * @throws PersistenceException
	 *             if an error occurs connecting to the data store.
	 */
  public List<Announcement> loadByCreatorUserId(Id creatorUserId, Connection con)
		throws KeyNotFoundException, PersistenceException;

	/**
	 * Loads a list of Announcement items by the creator's user id that intersects the given time frame.  If more
	 * than one match occurs, then all items will be returned.
	 * 
	 * @param creatorUserId
	 *            The id of the user to look for.
	 * @param startDate
	 *            Start date
	 * @param endDate
	 *            End date
	 * 
	 * @return The matching list of Announcements.
	 * 
	 * @throws KeyNotFoundException
	 *             if no matches were found.
	 * @throws PersistenceException
	 *             if an error occurs connecting to the data store.
	 */
  public List<Announcement> loadByCreatorUserId(Id creatorUserId, Calendar startDate, Calendar endDate)
		throws KeyNotFoundException, PersistenceException;

	/**
	 * Loads a list of Announcement items by the creator's user id using the
	 * given database connection that intersects the given time frame.  If more
	 * than one match occurs, then all items will be returned.
	 * 
	 * @param creatorUserId
	 *            The id of the user to look for.
	 * @param startDate
	 *            Start date
	 * @param endDate
	 *            End date
	 * 
	 * @return The matching list of Announcements.
	 * 
	 * @throws KeyNotFoundException
	 *             if no matches were found.
	 * @throws PersistenceException
	 *             if an error occurs connecting to the data store.
	 */
  public List<Announcement> loadByCreatorUserId(Id creatorUserId, Calendar startDate, Calendar endDate, Connection con)
		throws KeyNotFoundException, PersistenceException;

  /**
   * Default access to the AnnouncementDbLoader.
   *
   */
  public static final class Default
  {
    /**
     * Gets the AnnouncementDbLoader instance.
     *
     * @return the AnnouncementDbLoader
     */
    public static AnnouncementDbLoader getInstance()
      throws PersistenceException
    {
      // Each call looks up the loader again through the database persistence manager; this method
      // holds no cached instance.
      BbPersistenceManager pm =
        PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The loader is registered under TYPE, and the registered object must implement this
      // interface, or the cast fails.
      return (AnnouncementDbLoader) pm.getLoader(AnnouncementDbLoader.TYPE);
    }
  }

  /**
   * The key under which the persistence manager registers this loader; Default.getInstance depends
   * on this exact value.
   */
  public static final String TYPE = "AnnouncementDbLoader";
}
