package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Group;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * DB loader for {@link Group} objects.
 *
 */
@PublicAPI
public interface GroupDbLoader extends Loader
{
  /**
   * loader type =GroupDbLoader,
   */
  public static final String TYPE = "GroupDbLoader";

  /**
   * Load group based upon its id.
   *
   * @param id Group's unique identifier
   * @return group object
   * @throws KeyNotFoundException if no group is found with the provided id
   * @throws PersistenceException if an error occurs while reading from the data layer
   */
  public Group loadById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load group based upon its id.
   *
   * @param id Group's unique identifier
   * @param connection the database connection used by this load operation
   * @return group object
   * @throws KeyNotFoundException if no group is found with the provided id
   * @throws PersistenceException if an error occurs while reading from the data layer
   */
  public Group loadById(Id id, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load groups based upon a course id.
   *
   * @param courseId Course's unique identifier
   * @return list of Groups
   * @throws KeyNotFoundException if no group is found for the given course id
   * @throws PersistenceException if an error occurs while reading from the data layer
   */
  public BbList<Group> loadByCourseId(Id courseId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load groups based upon a course id.
   *
   * @param courseId Course's unique identifier
   * @param connection the database connection used by this load operation
   * @return list of Groups
   * @throws KeyNotFoundException if no group is found for the given course id
   * @throws PersistenceException if an error occurs while reading from the data layer
   */
  public BbList<Group> loadByCourseId(Id courseId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load only available groups based upon a course id.
   *
   * @param courseId Course's unique identifier
   * @return list of Groups
   * @throws KeyNotFoundException if no groups are found for the given course id
   * @throws PersistenceException if an error occurs while reading from the data layer
   */
  public List<Group> loadAvailableByCourseId(Id courseId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load only available groups based upon a course id.
   *
   * @param courseId Course's unique identifier
   * @param connection the database connection used by this load operation
   * @return list of Groups
   * @throws KeyNotFoundException if no groups are found for the given course id
   * @throws PersistenceException if an error occurs while reading from the data layer
   */
  public List<Group> loadAvailableByCourseId(Id courseId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load all groups and group sets based upon a course id.
   *
   * @param courseId Course's unique identifier
   * @return all groups and group sets of the course
   * @throws PersistenceException if an error occurs while reading from the data layer
   */
  public List<Group> loadGroupsAndSetsByCourseId(Id courseId)
      throws PersistenceException;

  /**
   * Load all groups and group sets based upon a course id.
   *
   * @param courseId Course's unique identifier
   * @param connection the database connection used by this load operation
   * @return all groups and group sets of the course
   * @throws PersistenceException if an error occurs while reading from the data layer
   */
  public List<Group> loadGroupsAndSetsByCourseId(Id courseId, Connection connection)
      throws PersistenceException;

  /**
   * Loads group by group data source batch uid
   *
   * @param batchUid the group data source batch uid
   * @return the group whose data source id is batchUid
   */
  public Group loadbyBatchUid(String batchUid)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Methods on this class return the default GroupDbLoader.
   *
   */
  public final class Default
  {
    /**
     * Retrieves the default GroupDbLoader.
     *
     * @return <code>GroupDbLoader</code>
     * @throws PersistenceException         If a database error occurs
     */
    public static GroupDbLoader getInstance() throws PersistenceException
    {
      // The cast relies on the loader registered under TYPE implementing GroupDbLoader.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (GroupDbLoader) pm.getLoader(TYPE);
    }
  }
}
