package blackboard.persist.announcement;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Persister for {@link Announcement}s
 *
 */
@PublicAPI
public interface AnnouncementDbPersister extends Persister
{
  /**
   * Persists an {@link Announcement}.  If it has not yet been created, it will
   * be created.  This state is controlled by the
   * {@link Announcement#isSaved()} flag.
   * <p>
   * Note: The method automatically generate a 'created' and 'modified' timestamps.
   *
   * @param announcement the announcement to persist
   */
  @Deprecated
  public void persist(Announcement announcement)
    throws ValidationException, PersistenceException;

  /**
   * Persists an {@link Announcement}.  If it has not yet been created, it will
   * be created.  This state is controlled by the
   * {@link Announcement#isSaved()} flag.
   * <p>
   * Note: The method automatically generate a 'created' and 'modified' timestamps.
   *
   * @param announcement the announcement to persist
   * @param con the database connection to use
   */
  @Deprecated
  public void persist(Announcement announcement, Connection con)
    throws ValidationException, PersistenceException;

  /**
   * Persist announcement without running validation or performing any additional
   * work.  For scenarios intended to be interactive with a system of listener
   * plugins, use persist instead.
   * <p>
   * Note: The method automatically generate a 'created' and 'modified' timestamps.
   *
   * @param announcement the announcement to persist
   * @param con the database connection to use
   */
  public void persistSimple(Announcement announcement, Connection con)
    throws ValidationException, PersistenceException;

  /**
   * Deletes the existing announcement with the given key.
   *
   * @param id The id of the announcement to delete.
   */
  public void deleteById(Id id) throws KeyNotFoundException,
                                       PersistenceException;

  /**
   * Deletes the existing announcement with the given key.
   *
   * @param id the id of the announcement to delete
   * @param con the database connection to use
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException,
                                                       PersistenceException;

  /**
   * Reorder an announcement in list of announcement.
   *
   * @param announcementId Id of the announcement in bb_bb60.announcements to move.
   * @param newPosition  desired position of the attempt with in the list.
   * @throws PersistenceException
   */
  public void reposition(Id announcementId, int newPosition)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Reorder an announcement in list of announcement.
   *
   * @param announcementId Id of the announcement in bb_bb60.announcements to move.
   * @param newPosition  desired position of the attempt with in the list.
   * @throws PersistenceException
   */
  public void reposition(Id announcementId, int newPosition, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Default access to the AnnouncementDbPersister.
   *
   */
  public static final class Default
  {
    /**
     * Gets the AnnouncementDbPersister instance.
     *
     * @return the AnnouncementDbPersister
     */
    public static AnnouncementDbPersister getInstance()
      throws PersistenceException
    {
      // Each call looks up the persister again through the database persistence manager; this
      // method holds no cached instance.
      BbPersistenceManager pm =
        PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The persister is registered under TYPE, and the registered object must implement this
      // interface, or the cast fails.
      return (AnnouncementDbPersister)pm.getPersister(AnnouncementDbPersister.TYPE);
    }
  }

  /**
   * The key under which the persistence manager registers this persister; Default.getInstance
   * depends on this exact value.
   */
  public static final String TYPE = "AnnouncementDbPersister";
}
