package blackboard.persist.registry;

import blackboard.data.registry.Registry;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * SystemRegistryEntry db loader interface
 */
public interface SystemRegistryEntryDbLoader extends Loader
{
    /**
     * Loads system registry entry directly from the DB. This method ignores any cache.
     *
     * @param key Key of SystemRegistryEntry to load
     *
     * @return SystemRegistryEntry with the given key or null.
     *
     * @throws KeyNotFoundException if the SystemRegistryEntry with the given key cannot be found
     * @throws PersistenceException if there is an exccepetion talking to the database
     */
	SystemRegistryEntry loadByKeyFromDb(String key)
        throws KeyNotFoundException, PersistenceException;

    /**
     * Loads system registry entry directly from the DB. This method ignores any cache.
     *
     * @param key Key of SystemRegistryEntry to load
     * @param con Database connection
     *
     * @return SystemRegistryEntry with the given key or null.
     *
     * @throws KeyNotFoundException if the SystemRegistryEntry with the given key cannot be found
     * @throws PersistenceException if there is an exccepetion talking to the database
     */
    SystemRegistryEntry loadByKeyFromDb(String key, Connection con)
            throws KeyNotFoundException, PersistenceException;

    /**
	 * Loads system registry entry by id.
	 *
	 * @param systemRegistryId Id of SystemRegistryEntry to load
	 *
	 * @return SystemRegistryEntry with given id
	 *
	 * @throws KeyNotFoundException if the SystemRegistryEntry with given id cannot be found
	 * @throws PersistenceException if there is an exccepetion talking to the persistence layer
	 */
	SystemRegistryEntry loadById(Id systemRegistryId)
        throws KeyNotFoundException, PersistenceException;

	/**
	 * Loads system registry entry by id.
	 *
	 * @return SystemRegistryEntry with given id
	 *
	 * @throws KeyNotFoundException if the SystemRegistryEntry with given id cannot be found
	 * @throws PersistenceException if there is an exccepetion talking to the persistence layer
	 */
	SystemRegistryEntry loadById(Id systemRegistryId, Connection con)
        throws KeyNotFoundException, PersistenceException;


    /**
     * Loads system registry entry by key.
     *
     * @param key Key of SystemRegistryEntry to load
     *
     * @return SystemRegistryEntry with given key
     *
     * @throws KeyNotFoundException if the SystemRegistryEntry with given key cannot be found
     * @throws PersistenceException if there is an exccepetion talking to the persistence layer
     */
    SystemRegistryEntry loadByKey(String key)
            throws KeyNotFoundException, PersistenceException;

    /**
     * Loads system registry entry by key.
     *
     * @return SystemRegistryEntry with given key
     *
     * @throws KeyNotFoundException if the SystemRegistryEntry with given key cannot be found
     * @throws PersistenceException if there is an exccepetion talking to the persistence layer
     */
    SystemRegistryEntry loadByKey(String key, Connection con)
            throws KeyNotFoundException, PersistenceException;

    /**
     * Loads system registry entry by key. Returns null if registry entry is not found.
     *
     * @return SystemRegistryEntry with given key
     *
     * @throws PersistenceException if there is an exccepetion talking to the persistence layer
     */
    SystemRegistryEntry loadByKeyNoException(String key)
            throws PersistenceException;

  /**
   * Gets a Registry.
   *
   *
   * @throws blackboard.persist.KeyNotFoundException if the System Registry cannot be found
   * @throws blackboard.persist.PersistenceException
   *
   * @return Registry
   *
   */
	Registry loadRegistry()
      throws KeyNotFoundException, PersistenceException;

	/**
	 * Gets a Registry.
	 *
	 * @throws blackboard.persist.KeyNotFoundException if the System Registry cannot be found
	 * @throws blackboard.persist.PersistenceException if there is an exccepetion talking to the persistence layer
	 *
	 * @return Registry
	 */
	Registry loadRegistry(Connection con)
            throws KeyNotFoundException, PersistenceException;

  /**
   * Constant value that represents loader type 'SystemRegistryEntryDbLoader'.
	 */
	static final String TYPE = "SystemRegistryEntryDbLoader";

  /**
   * Factory keyed by TYPE; SystemRegistryUpdateCacheTask gets its loader through this field, so
   * renaming it also affects that task.
   */
  final static DbLoaderFactory<SystemRegistryEntryDbLoader> Default =
      DbLoaderFactory.newInstance(SystemRegistryEntryDbLoader.class, TYPE);
}
