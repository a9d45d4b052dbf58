package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.platform.api.PublicAPI;

/**
 * 
 * A Container identifies the actual persistence container. It may uniquely identify a schema within a database - however that is up to the implementation.
 * 
 */
@PublicAPI
public interface Container
{
  /**
   * Retrieve the AppVersion of the underlying persistence container
   */
  public AppVersion getAppVersion();

  /**
   * Generate an Id
   * 
   * @param dataType
   *          data type
   * @param key
   *          key
   * @return An Id instance uniquely identifying a particular object.
   * @throws PersistenceException
   */
  public Id generateId(DataType dataType, String key) throws PersistenceException;

  /**
   * Generate an Id from two primary key columns.
   * 
   * @param dataType
   *          data type
   * @param primaryKeyColumnA
   *          first primary key
   * @param primaryKeyColumnB
   *          second primary key
   * @return An Id instance uniquely identifying a particular object.
   * @throws PersistenceException
   * @deprecated
   */
  @Deprecated
  public Id generateId(DataType dataType, int primaryKeyColumnA, int primaryKeyColumnB) throws PersistenceException;

  /**
   * Generate an Id
   * 
   * @param dataType
   *          data type
   * @param primaryKeyColumn
   *          primary key
   * @return An Id instance uniquely identifying a particular object.
   * @throws PersistenceException
   * @deprecated Use {@link Container#generateId(DataType, long)}.
   */
  @Deprecated
  public Id generateId(DataType dataType, int primaryKeyColumn) throws PersistenceException;

  /**
   * Generate an Id.
   * 
   * @param dataType
   *          data type
   * @param primaryKeyColumn
   *          primary key
   * @return An Id instance uniquely identifying a particular object.
   * @throws PersistenceException
   */
  public Id generateId(DataType dataType, long primaryKeyColumn) throws PersistenceException;

  /**
   * Determines if a given Id instance is a valid id for database
   * 
   * @param id
   *          id
   * @return true if valid Id, false otherwise.
   */
  public boolean isValidId(Id id);
}
