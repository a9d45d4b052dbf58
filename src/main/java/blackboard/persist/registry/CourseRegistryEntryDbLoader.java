package blackboard.persist.registry;

import blackboard.data.registry.CourseRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * CourseRegistryEntry db loader interface
 */
public interface CourseRegistryEntryDbLoader extends Loader
{

  /**
   * Loads one entry by its own id; the signature declares KeyNotFoundException for a missing entry
   * rather than returning null.
   */
  CourseRegistryEntry loadById(Id registryEntryId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Same lookup as the single-argument form, but runs on the caller's connection so it can join
   * the caller's transaction.
   */
  CourseRegistryEntry loadById(Id registryEntryId, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Looks up the single entry that pairs this key with this course; the signature declares
   * KeyNotFoundException when no such pair exists.
   */
  CourseRegistryEntry loadByKeyAndCourseId(String key, Id courseId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Same lookup as the two-argument form, run on the caller's connection.
   */
  CourseRegistryEntry loadByKeyAndCourseId(String key, Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Finds zero or more registry entries based on the passed keys and a single
   * courseId
   *
   * @param keys array of registry entries to search for
   * @param courseId course id to filter on
   * @return List of zero or more registry entries for the course and keys provided
   * @throws blackboard.persist.PersistenceException
   */
  List<CourseRegistryEntry> loadByKeysAndCourseId(String[] keys, Id courseId)
      throws PersistenceException;

  /**
   * Finds zero or more registry entries based on the passed keys and a single
   * courseId
   *
   * @param keys array of registry entries to search for
   * @param courseId course id to filter on
   * @param connection db connection
   * @return List of zero or more registry entries for the course and keys provided
   * @throws blackboard.persist.PersistenceException
   */
  List<CourseRegistryEntry> loadByKeysAndCourseId(String[] keys, Id courseId, Connection connection)
      throws PersistenceException;
  /**
   * Loads all CourseRegistryEntry for a specific key
   *
   * @param key Key of Registry Entry items to be retrieved
   * @return List of CourseRegistryEntry items
   * @throws blackboard.persist.PersistenceException
   */
  List<CourseRegistryEntry> loadByKey(String key)
      throws PersistenceException;

  /**
   * Load the registry by courseId
   * @param courseId course Id associated with the registry
   * @return Registry
   * @throws blackboard.persist.PersistenceException
   */
  Registry loadRegistryByCourseId(Id courseId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load the registry by courseId
   * @param courseId course Id associated with the registry
   * @return Registry
   * @throws blackboard.persist.PersistenceException
   */
  Registry loadRegistryByCourseId(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load the registry by key pattern
   * @param courseId course Id associated with the registry
   * @param keyPattern matches the pattenr associated with the k_name
   * @return Registry
   * @throws blackboard.persist.PersistenceException
   */
  Registry loadRegistryByCourseIdAndKeyPattern(Id courseId, String keyPattern)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load the registry by user id and key pattern
   * @param userId
   * @param keyPattern
   * @param con Database connection
   * @return Registry
   * @throws blackboard.persist.PersistenceException
   */
  Registry loadRegistryByUserIdAndKeyPattern(Id userId, String keyPattern, Connection con)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * Looks up the loader from the database persistence manager on each call.
   */
  public final static class Default
  {
    /**
     * The loader is looked up again on every call rather than cached here, so callers get whatever
     * loader the database persistence manager registers under TYPE.
     */
    public static CourseRegistryEntryDbLoader getInstance() throws PersistenceException
    {
      // Uses the database persistence manager from the persistence service; the cast below depends
      // on the loader registered under TYPE implementing this interface.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // A ClassCastException here means the loader registered under TYPE does not implement this
      // interface.
      return (CourseRegistryEntryDbLoader) bbPm.getLoader(TYPE);
    }
  }

  /**
   * Type Id of this Loader.
   */
  public final static String TYPE = "CourseRegistryEntryDbLoader";
}
