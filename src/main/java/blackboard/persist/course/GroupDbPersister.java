package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Group;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * This is the interface for the {@link Group} persister.
 *
 */
@PublicAPI
public interface GroupDbPersister extends Persister
{
  /**
   * type parameter that signals which persister to return
   */
  public static final String TYPE = "GroupDbPersister";

  /**
   * Persist updates or inserts the Group objects.
   *
   * @param grp The Group to persist
   * @throws ValidationException if the group is not valid, or we are persisting with an Id and one does not already
   * exist.
   * @throws PersistenceException if persistence of the group fails.
   */
  public void persist(Group grp)
      throws ValidationException, PersistenceException;

  /**
   * Persist updates or inserts the Group objects using the specified connection.
   *
   * @param grp The Group to persist
   * @param connection The connection to use with this persist.
   * @throws ValidationException if the group is not valid, or we are persisting with an Id and one does not already
   * exist.
   * @throws PersistenceException if persistence of the group fails.
   */
  public void persist(Group grp, Connection connection)
      throws ValidationException, PersistenceException;

  /**
   * Delete a Group with the specified Id.
   *
   * @param id The Id of the group to delete.
   * @throws KeyNotFoundException if no group with the id provided was found in the database
   * @throws PersistenceException if an error occurred while manipulating data in the database
   */
  public void deleteById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Delete a Group with the specified Id using the specified connection.
   *
   * @param id The Id of the group to delete.
   * @param connection the database connection used by this persist operation
   * @throws KeyNotFoundException if no group with the id provided was found in the database
   * @throws PersistenceException if an error occurred while manipulating data in the database
   */
  public void deleteById(Id id, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Methods on this class return the default GroupDbPersister.
   *
   */
  public final class Default
  {
    /**
     * Retrieves the default GroupDbPersister.
     *
     * @return The default <code>GroupDbPersister</code>
     * @throws PersistenceException         If a Persistence error occurs
     */
    public static GroupDbPersister getInstance()
        throws PersistenceException
    {
      // The cast relies on the persister registered under TYPE implementing GroupDbPersister.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (GroupDbPersister) pm.getPersister(TYPE);
    }
  }
}
