package blackboard.persist.registry;

import blackboard.data.registry.ForumRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * ForumRegistryEntry db loader interface
 */
public interface ForumRegistryEntryDbLoader extends Loader
{

	/**
	 * Gets a forum registry entry by id.
	 *
	 * @param forumId Id of ForumRegistryEntry to load
	 *
	 * @throws blackboard.persist.KeyNotFoundException if the forum entry cannot be found by id
	 * @throws blackboard.persist.PersistenceException if there is an exccepetion talking to the persistence layer
	 *
	 * @return forum entry
	 */
	ForumRegistryEntry loadById(Id forumId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Gets a forum registry entry by id.
   *
   * @param forumId Id of ForumRegistryEntry to load
   *
   * @throws blackboard.persist.KeyNotFoundException if the forum entry cannot be found by id
   * @throws blackboard.persist.PersistenceException if there is an exccepetion talking to the persistence layer
   *
   * @return forum entry
   */
  ForumRegistryEntry loadById(Id forumId, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Gets a list of forum registry entries by key.
   *
   * @param registryKey Key of ForumRegistryEntry to load
   *
   * @throws blackboard.persist.KeyNotFoundException if the forum entry cannot be found by key
   * @throws blackboard.persist.PersistenceException if there is an exccepetion talking to the persistence layer
   *
   * @return List of forum entries
   */
  List<ForumRegistryEntry> loadByKey(String registryKey)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Gets a list of forum registry entries by key.
   *
   * @param registryKey Key of ForumRegistryEntry to load
   *
   * @throws blackboard.persist.KeyNotFoundException if the forum entry cannot be found by key
   * @throws blackboard.persist.PersistenceException if there is an exccepetion talking to the persistence layer
   *
   * @return List of forum entries
   */
  List<ForumRegistryEntry> loadByKey(String registryKey, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param key
   * @param id
   * @return A registry entry
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  ForumRegistryEntry loadByKeyAndForumId(String key, Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Gets a forum registry entry by Forum Id and key.
   *
   * @param key
   * @param id
   * @param con Database connection
   * @return A registry entry
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  ForumRegistryEntry loadByKeyAndForumId(String key, Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Gets a Registry for the given Forum Id.
   *
   * @param forumId Id of forum to load
   *
   * @throws blackboard.persist.KeyNotFoundException if the Forum cannot be found by id
   * @throws blackboard.persist.PersistenceException
   *
   * @return Registry for Forum
   */
	Registry loadRegistryByForumId(Id forumId)
      throws KeyNotFoundException, PersistenceException;


  /**
   * Gets a Registry for the given Forum Id.
   *
   * @param forumId Id of forum to load
   *
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   *
   * @return Registry for Forum
   * @param con Datatbase connection
   */
  Registry loadRegistryByForumId(Id forumId, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * retrieves a ForumRegistryEntry from the backend, based on the three arguments passed
   * @param linkRefId
   * @param courseId
   * @param k_name
   * @return ForumRegistryEntry
   * @throws blackboard.persist.PersistenceException
   */
  ForumRegistryEntry loadByLinkRefIdAndKey(String linkRefId, Id courseId, String k_name)
      throws PersistenceException;

  /**
   * retrieves a ForumRegistryEntry from the backend, based on the two arguments passed
   * @param linkRefId
   * @param k_name
   * @return ForumRegistryEntry
   * @throws blackboard.persist.PersistenceException
   */
  @Deprecated
  ForumRegistryEntry loadByLinkRefIdAndKey(String linkRefId, String k_name)
      throws PersistenceException;

	/** Constant value that represents loader type 'ForumRegistryEntryDbLoader'. */
	public final static String TYPE = "ForumRegistryEntryDbLoader";

  /**
   * Factory keyed by TYPE; it has no access modifier, but interface fields are implicitly public,
   * static and final, so callers can use Default.getInstance().
   */
  final static DbLoaderFactory<ForumRegistryEntryDbLoader> Default =
      DbLoaderFactory.newInstance(ForumRegistryEntryDbLoader.class, TYPE);
}
