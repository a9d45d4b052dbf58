package blackboard.persist.registry;

import blackboard.data.registry.Registry;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;
import java.util.List;

/**
 * UserRegistryEntry db loader interface
 */
@PublicAPI
public interface UserRegistryEntryDbLoader extends Loader
{

  /**
   * @param userRegistryId Id of UserRegistryEntry to load
   *
   * @return UserRegistryEntry
   *
   * @throws KeyNotFoundException if the UserRegistryEntry cannot be found
   * @throws PersistenceException if there is an exccepetion talking to the persistence layer
   */
  UserRegistryEntry loadById(Id userRegistryId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param userRegistryId Id of UserRegistryEntry to load
   * @param liveConnection DB connection
   *
   * @return UserRegistryEntry
   *
   * @throws KeyNotFoundException if the UserRegistryEntry cannot be found
   * @throws PersistenceException if there is an exccepetion talking to the persistence layer
   */
  UserRegistryEntry loadById(Id userRegistryId, Connection liveConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param registryKey RegistryKey of UserRegistryEntry to load
   *
   * @return UserRegistryEntry
   *
   * @throws KeyNotFoundException if the UserRegistryEntry cannot be found
   * @throws PersistenceException if there is an exccepetion talking to the persistence layer
   */
  List<UserRegistryEntry> loadByKey(String registryKey)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param registryKey Key of UserRegistryEntry to load
   * @param liveConnection DB connection
   *
   * @return UserRegistryEntry
   *
   * @throws KeyNotFoundException if the UserRegistryEntry cannot be found
   * @throws PersistenceException if there is an exccepetion talking to the persistence layer
   */
  List<UserRegistryEntry> loadByKey(String registryKey, Connection liveConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param registryKey Key of UserRegistryEntry to load
   * @param userId Id of UserRegistryEntry to load
   *
   * @return UserRegistryEntry
   *
   * @throws KeyNotFoundException if the UserRegistryEntry cannot be found
   * @throws PersistenceException if there is an exccepetion talking to the persistence layer
   */
  UserRegistryEntry loadByKeyAndUserId(String registryKey, Id userId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param registryKey Key of UserRegistryEntry to load
   * @param userId Id of UserRegistryEntry to load
   * @param liveConnection DB connection
   *
   * @return UserRegistryEntry
   *
   * @throws KeyNotFoundException if the UserRegistryEntry cannot be found
   * @throws PersistenceException if there is an exccepetion talking to the persistence layer
   */
  UserRegistryEntry loadByKeyAndUserId(String registryKey, Id userId, Connection liveConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param userId Id of User to load the registry for
   *
   * @return Registry
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  Registry loadRegistryByUserId(Id userId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param userId Id of User to load the registry for
   * @param liveConnection DB connection
   *
   * @return Registry
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  Registry loadRegistryByUserId(Id userId, Connection liveConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param userId Id of User to load the registry for
   * @param pattern The pattern to use as part of the LIKE comparison.
   *
   * @return Registry
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  Registry loadRegistryByUserIdAndKeyPattern(Id userId, String pattern)
       throws KeyNotFoundException, PersistenceException;

  /**
   * @param userId Id of User to load the registry for
   * @param pattern The pattern to use as part of the LIKE comparison.
   * @param liveConnection DB connection
   *
   * @return Registry
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  Registry loadRegistryByUserIdAndKeyPattern(Id userId, String pattern, Connection liveConnection)
          throws KeyNotFoundException, PersistenceException;

  /**
   * Gets values given a key and a value
   *
   * @param key Key of UserRegistryEntry to load
   * @param value Value of UserRegistryEntry to load
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   *
   * @return null or the values
   */
  List<UserRegistryEntry> loadByKeyAndValue(String key, String value)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Gets values given a key and a value
   *
   * @param key Key of UserRegistryEntry to load
   * @param value Value of UserRegistryEntry to load
   * @param liveConnection DB connection
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   *
   * @return null or the values
   */
  List<UserRegistryEntry> loadByKeyAndValue(String key, String value, Connection liveConnection)
      throws KeyNotFoundException, PersistenceException;

  /** Constant value that represents loader type 'UserRegistryEntryDbLoader'. */
  public final static String TYPE = "UserRegistryEntryDbLoader";

  /**
   * Factory keyed by TYPE; UserRegistryEntryManager obtains its loader through this field.
   */
  final static DbLoaderFactory<UserRegistryEntryDbLoader> Default = DbLoaderFactory.newInstance(UserRegistryEntryDbLoader.class, TYPE);
}
