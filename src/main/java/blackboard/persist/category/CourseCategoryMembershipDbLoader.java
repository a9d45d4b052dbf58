package blackboard.persist.category;

import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Load course category memberships
 */
public interface CourseCategoryMembershipDbLoader extends Loader
{
  /**
   * TYPE evaluates to "BbCourseCategoryMembershipDbLoader". It differs from the persister's key
   * only by its suffix, so the two lookups stay distinct.
   */
  public static final String TYPE = BbCourseCategoryMembership.class.getSimpleName() + "DbLoader";

  /**
   * Callers obtain the loader through this factory rather than naming an implementation.
   */
  public static final DbLoaderFactory<CourseCategoryMembershipDbLoader> Default = DbLoaderFactory.newInstance(
      CourseCategoryMembershipDbLoader.class, CourseCategoryMembershipDbLoader.TYPE);

  /**
   * Load a course category membership by id
   * 
   * @param id
   * @return A hit if found
   * @throws KeyNotFoundException if no membership was found
   * @throws PersistenceException if a database error occurred
   */
  public BbCourseCategoryMembership loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Load course categories from a course
   * 
   * @param courseId
   * @return a hit if found
   * @throws KeyNotFoundException if no category was found
   * @throws PersistenceException if a database error occurred
   */
  public List<BbCourseCategoryMembership> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * get a membership by course and category
   * 
   * @param courseId
   * @param categoryId
   * @return membership
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbCourseCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Spelled BatchUID here, unlike loadByBatchUid on the category loaders. Running on the given
   * connection lets the lookup see work done earlier in the same transaction.
   */
  public BbCourseCategoryMembership loadByBatchUID(String batchUID, Connection connection) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Connectionless variant of the batch UID lookup. Throws KeyNotFoundException when no membership
   * matches.
   */
  public BbCourseCategoryMembership loadByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException;

}
