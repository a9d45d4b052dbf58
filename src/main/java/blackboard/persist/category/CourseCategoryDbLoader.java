package blackboard.persist.category;

import blackboard.data.category.BbCourseCategory;
import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Load course categories from the database.
 */
public interface CourseCategoryDbLoader extends CachingLoader
{
  /**
   * TYPE evaluates to "BbCourseCategoryDbLoader": the simple class name plus the suffix. Renaming
   * BbCourseCategory changes this key, and the Default factory passes the key on.
   */
  public static final String TYPE = BbCourseCategory.class.getSimpleName() + "DbLoader";

  /**
   * Callers obtain the loader through this factory, built from the interface and TYPE, rather than
   * naming an implementation.
   */
  public static final DbLoaderFactory<CourseCategoryDbLoader> Default = DbLoaderFactory
      .newInstance(CourseCategoryDbLoader.class, CourseCategoryDbLoader.TYPE);

  /**
   * Load course category by Id
   * 
   * @param id Id of course category to load
   * @return BbCourseCategory reference
   * @throws KeyNotFoundException if a course category matching the <code>Id</code> could not be found
   */
  public BbCourseCategory loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Same lookup as loadById(Id), run on the caller's connection so it can take part in that
   * connection's transaction.
   */
  public BbCourseCategory loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Because this loader extends CachingLoader, useCache lets the caller decide whether a cached
   * instance may answer or the database must be read.
   */
  public BbCourseCategory loadById(Id id, Connection connection, boolean useCache) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Load all persisted course categories
   * 
   * @return List of <code>BbCourseCategory</code> objects.
   * @throws PersistenceException
   */
  public List<BbCourseCategory> loadAll() throws PersistenceException;

  /** @see CourseCategoryDbLoader#loadAll() */
  public List<BbCourseCategory> loadAll(Connection connection) throws PersistenceException;

  /**
   * Load course category from a given title. To be a considered a hit in
   * the database <b>title</b> must match the value in <i>title</i>.
   * 
   * @param title Title of course category to load
   * @return BbCourseCategory object
   * @throws KeyNotFoundException if a course category could not be found
   * @throws PersistenceException if an exception occurs while accessing the database
   */
  public BbCourseCategory loadByTitle(String title) throws KeyNotFoundException, PersistenceException;

  /**
   * Load course category by batch uid
   * 
   * @param batchUid batch uid of course category to load
   * @return BbCourseCategory reference
   * @throws PersistenceException if an exception occurs while accessing the database
   * @throws KeyNotFoundException if a course category matching the batch uid could not be found
   */
  public BbCourseCategory loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list even for a single parent id. The two-argument form below runs the same
   * selection on the caller's connection.
   */
  public List<BbCourseCategory> loadFrontPageDisplayCategories(Id categoryId) throws PersistenceException;

  public List<BbCourseCategory> loadFrontPageDisplayCategories(Id categoryId, Connection connection) throws PersistenceException;

  /**
   * The one-argument form below takes includeHiddenCategories. The organization loader uses a
   * boolean with a different name, doAlphaSortEachLevel, in the same position.
   */
  public List<BbCourseCategory> loadRootCategories() throws PersistenceException;

  public List<BbCourseCategory> loadRootCategories(boolean includeHiddenCategories) throws PersistenceException;

  public List<BbCourseCategory> loadChildren(Id categoryId) throws PersistenceException;

  /**
   * As with loadRootCategories, the flag here is named for hidden categories, not for sorting.
   */
  public List<BbCourseCategory> loadChildren(Id categoryId, boolean includeHiddenCategories) throws PersistenceException;

  /**
   * Unlike loadChildren, the result depends on the course as well as on the parent category.
   */
  public List<BbCourseCategory> loadAllowedChildren(Id courseId, Id parentCategoryId) throws PersistenceException;

  public List<BbCourseCategory> loadAllowedChildren(Id courseId, Id parentCategoryId, Connection connection) throws PersistenceException;

  /**
   * Load the "path" absolute child->parent->parent->..->root path
   * @param categoryId Id of course category to get a path for
   * @return A list of parent categories
   * @throws PersistenceException 
   */
  public List<BbCourseCategory> loadPath(Id categoryId) throws PersistenceException;
  
  /**
   * Load the "path" absolute child->parent->parent->..->root path
   * @param categoryId Id of course category to get a path for
   * @param connection 
   * @return A list of parent categories
   * @throws PersistenceException 
   */
  public List<BbCourseCategory> loadPath(Id categoryId, Connection connection) throws PersistenceException;
  
  /**
   * Load the "path" absolute child->parent->parent->..->root path
   * @param categoryId Id of course category to get a path for
   * @param connection
   * @param includeHiddenCategories boolean in order to decide if hidden categories should be included in the resultset
   * @return A list of parent categories
   * @throws PersistenceException 
   */
  public List<BbCourseCategory> loadPath(Id categoryId, Connection connection, boolean includeHiddenCategories) throws PersistenceException;
  
}
