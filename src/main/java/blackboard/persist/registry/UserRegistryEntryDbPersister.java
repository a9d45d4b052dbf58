package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;

/**
 * UserRegistryEntry db persister interface
 */
@PublicAPI
public interface UserRegistryEntryDbPersister extends Persister
{
  /**
   * @param entry UserRegistryEntry to persist
   *
   * @throws blackboard.data.ValidationException
   * @throws blackboard.persist.PersistenceException
   */
  void persist(UserRegistryEntry entry) throws ValidationException, PersistenceException;

  /**
   * @param entry UserRegistryEntry to persist
   * @param liveConnection DB connection
   * 
   * @throws blackboard.data.ValidationException
   * @throws blackboard.persist.PersistenceException
   */
  void persist(UserRegistryEntry entry, Connection liveConnection) throws ValidationException, PersistenceException;

  /**
   * @param id Id of UserRegistryEntry to delete
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * To delete persister default actions, which will be cascade delete.
   */
  @Deprecated
  void deleteById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param id Id of UserRegistryEntry to delete
   * @param cascade - if true, cascade delete children permissions, otherwise not.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  void deleteById(Id id, boolean cascade)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param id Id of UserRegistryEntry to delete
   * @param liveConnection DB connection
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * To delete persister default actions, which will be cascade delete.
   */
  @Deprecated
  void deleteById(Id id, Connection liveConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param id Id of UserRegistryEntry to delete
   * @param liveConnection DB connection
   * @param cascade - if true, cascade delete children permissions, otherwise not.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  void deleteById(Id id, Connection liveConnection, boolean cascade)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param key Key of UserRegistryEntry to delete
   * @param userId Id of User to delete the Key for
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * To delete persister default actions, which will be cascade delete.
   */
  @Deprecated
  void deleteByKeyAndUserId(String key, Id userId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param key Key of UserRegistryEntry to delete
   * @param userId Id of User to delete the Key for
   * @param cascade - if true, cascade delete children permissions, otherwise not.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  void deleteByKeyAndUserId(String key, Id userId, boolean cascade)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param key Key of UserRegistryEntry to delete
   * @param userId Id of User to delete the Key for
   * @param liveConnection DB connection
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * To delete persister default actions, which will be cascade delete.
   */
  @Deprecated
  void deleteByKeyAndUserId(String key, Id userId, Connection liveConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param key Key of UserRegistryEntry to delete
   * @param userId Id of User to delete the Key for
   * @param liveConnection DB connection
   * @param cascade - if true, cascade delete children permissions, otherwise not.
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  void deleteByKeyAndUserId(String key, Id userId, Connection liveConnection, boolean cascade)
          throws KeyNotFoundException, PersistenceException;

  /**
   * @param key Key of UserRegistryEntry to delete
   * @param liveConnection DB connection
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * To delete persister default actions, which will be cascade delete.
   */
  @Deprecated
  void deleteByKey(String key, Connection liveConnection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param key Key of UserRegistryEntry to delete
   * @param liveConnection DB connection
   * @param cascade - if true, cascade delete children permissions, otherwise not.
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  void deleteByKey(String key, Connection liveConnection, boolean cascade)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param key Key of UserRegistryEntry to delete
   *
   * @throws PersistenceException
   * To delete persister default actions, which will be cascade delete.
   */
  @Deprecated
  void deleteByKey(String key)
      throws PersistenceException;

  /**
   * @param key Key of UserRegistryEntry to delete
   * @param cascade - if true, cascade delete children permissions, otherwise not.
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  void deleteByKey(String key, boolean cascade)
      throws KeyNotFoundException, PersistenceException;

  /** Constant value that represents persister type 'UserRegistryEntryDbPersister'. */
  public final static String TYPE = "UserRegistryEntryDbPersister";

  /**
   * Factory keyed by TYPE; UserRegistryEntryManager.deleteByUserIdAndKey goes through this field
   * and always asks for a non-cascading delete.
   */
  final static DbPersisterFactory<UserRegistryEntryDbPersister> Default = DbPersisterFactory.newInstance(UserRegistryEntryDbPersister.class, TYPE);
}
