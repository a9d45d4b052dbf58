package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * ForumRegistryEntry db persister interface
 */
public interface ForumRegistryEntryDbPersister extends Persister
{
	 /**
	  * Persist the give forum entry
     * @param forumRegistryEntry the forum registry entry to save or update
     *
	  * @throws blackboard.data.ValidationException if the forum entry is not valid
	  * @throws blackboard.persist.PersistenceException if there is an exccepetion talking to
	  *         the persistence layer
	  */
	void persist( ForumRegistryEntry forumRegistryEntry )
      throws ValidationException, PersistenceException;

  /**
   * Persist the give forum entry
   * @param forumRegistryEntry the forum registry entry to save or update
   * @param con Database connection
   * @throws blackboard.data.ValidationException if the forum entry is not valid
   * @throws blackboard.persist.PersistenceException if there is an exccepetion talking to
   *         the persistence layer
   */
  void persist( ForumRegistryEntry forumRegistryEntry, Connection con )
      throws ValidationException, PersistenceException;

  /**
   * deletes a single entry.
   * @param id
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
	void deleteById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * deletes a single entry.
   * @param id
   * @param con Database connection
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  void deleteById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * delete the entry that has this key and forum id
   * @param key registry key
   * @param forumId forum identifier
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
	void deleteByKeyAndForumId(String key, String forumId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * delete the entry that has this key and forum id
   * @param key registry key
   * @param forumId forum identifier
   * @param con Database connection
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  void deleteByKeyAndForumId(String key, String forumId, Connection con)
      throws KeyNotFoundException, PersistenceException;

    /**
     * Update Ultra ALLOW_DELETE_TREE to false for all existing Ultra entries.
     *
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    void UpdateUltraAllowDeleteTreeToFalse() throws KeyNotFoundException, PersistenceException;
    
    /**
     * Update Ultra ALLOW_DELETE_TREE to false for all existing Ultra entries.
     *
     * @param con Database connection
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    void UpdateUltraAllowDeleteTreeToFalse(Connection con) throws KeyNotFoundException, PersistenceException;

    /** Constant value that represents persister type 'ForumRegistryEntryDbPersister'. */
	  public final static String TYPE = "ForumRegistryEntryDbPersister";

    /**
     * Shared factory keyed by TYPE, through which callers obtain the registered persister
     * implementation.
     */
    public final static DbPersisterFactory<ForumRegistryEntryDbPersister> Default = DbPersisterFactory.newInstance(ForumRegistryEntryDbPersister.class, TYPE);
}
