package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.Layout;

import java.sql.Connection;

/**
 * Persister for layouts and per-user tab layouts. Each write has an overload that takes a
 * Connection, which lets the caller group several writes on one connection.
 */
public interface LayoutDbPersister extends Persister
{
  /**
   * Registration key used by the factory below. It must stay in step with the registered
   * implementation.
   */
  public static final String TYPE = "LayoutDbPersister";

  /**
   * Shared factory keyed by TYPE. The field has no public modifier, but interface fields are
   * implicitly public static final.
   */
  static final DbPersisterFactory<LayoutDbPersister> Default = DbPersisterFactory.newInstance(LayoutDbPersister.class,
      TYPE);

  /**
   * Persists the given layout.
   *
   * @param layout
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Layout layout)
      throws ValidationException, PersistenceException;

  /**
   * Persists the given layout.
   *
   * @param layout
   * @param connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Layout layout, Connection connection)
      throws ValidationException, PersistenceException;

  /**
   * Saves the user, tab layout
   *
   * @param userId
   * @param layoutId
   * @param connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void createUserTabLayout(Id userId, Id layoutId, Connection connection)
      throws ValidationException, PersistenceException;

  /**
   * Saves the user, tab layout
   *
   * @param userId
   * @param layoutId
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void createUserTabLayout(Id userId, Id layoutId)
      throws ValidationException, PersistenceException;

  /**
   * Deletes the layout with this id.
   *
   * @param id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the layout with this id.
   *
   * @param id
   * @param connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id id, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes Personalized Layouts using a layoutFamilyId.
   *
   * @param layoutFamilyId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deletePersonalizedByLayoutFamilyId(Id layoutFamilyId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the Personalized Layouts using a layoutFamilyId.
   *
   * @param layoutFamilyId
   * @param connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deletePersonalizedByLayoutFamilyId(Id layoutFamilyId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Updates the Personalized Layouts using the default layout
   *
   * @param defaultLayout
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void updatePersonalizedByDefaultLayout(Layout defaultLayout)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Updates the Personalized Layouts using the default layout
   *
   * @param defaultLayout
   * @param connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void updatePersonalizedByDefaultLayout(Layout defaultLayout, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Resets the uiStyle's associated with this portal
   *
   * @param sqlInClause
   * @throws PersistenceException
   */
  public void resetUiStyle(String sqlInClause)
      throws PersistenceException;

  /**
   * Resets the uiStyle's associated with this portal
   *
   * @param sqlInClause
   * @param connection
   * @throws PersistenceException
   */
  public void resetUiStyle(String sqlInClause, Connection connection)
      throws PersistenceException;
}
