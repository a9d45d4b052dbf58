package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * CourseRegistryEntry db persister interface
 */
public interface CourseRegistryEntryDbPersister extends Persister
{
  /**
   * @param cre CourseRegistryEntry to persist
   *
   * @throws blackboard.data.ValidationException
   * @throws blackboard.persist.PersistenceException
   */
	void persist(CourseRegistryEntry cre)
      throws ValidationException, PersistenceException;
  /**
   * @param cre CourseRegistryEntry to persist
   *
   * @throws blackboard.data.ValidationException
   * @throws blackboard.persist.PersistenceException
   */
	void persist(CourseRegistryEntry cre, Connection con)
      throws ValidationException, PersistenceException;

  /**
   * @param registryEntryId Id of the CourseRegistryEntry to delete
   *
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
	void deleteById(Id registryEntryId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param registryEntryId Id of the CourseRegistryEntry to delete
   *
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
	void deleteById(Id registryEntryId, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param key Registry Key of the CourseRegistryEntry to delete
   *
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
	void deleteByKeyAndCourseId(String key, Id courseId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes all entries for the given registry key.
   *
   * @param key The registry key name of the CourseRegistryEntry entry to delete.
   * @throws PersistenceException
   */
	void deleteByKey(String key)
      throws PersistenceException;

  /**
   * Deletes an entry given a registry key string and a course id.
   *
   * @param key The registry key name of the CourseRegistryEntry entry to delete.
   * @param courseId The course's Id.
   * @param con Database connection
   * @throws KeyNotFoundException, PersistenceException
   */
  void deleteByKeyAndCourseId(String key, Id courseId, Connection con)
	  throws KeyNotFoundException, PersistenceException;

  /**
   * Constant value that represents persister type 'CourseRegistryEntryDbPersister'.
   */
  public final static String TYPE = "CourseRegistryEntryDbPersister";

  /**
   * Shared factory keyed by TYPE; callers get the persister through Default rather than
   * constructing one, so the registered implementation can be swapped without changing them.
   */
  public final static DbPersisterFactory<CourseRegistryEntryDbPersister> Default =
      DbPersisterFactory.newInstance(CourseRegistryEntryDbPersister.class, TYPE);
}
