/*
 * Declares the database read API for Course records: single-course lookups by Id, course id
 * string, batch uid and uuid, and list queries by user, role, service level, category, term, data
 * source and template status, plus a count and an existence check. Most queries come as overload
 * families. The shortest form takes only the key, a longer form also accepts a caller-supplied
 * java.sql.Connection, and the longest adds a boolean or an int whose effect is decided by the
 * implementation. Callers get an implementation through the nested Default class, which asks the
 * platform's database persistence manager for the loader registered under the TYPE key.
 */
package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

@PublicAPI
public interface CourseDbLoader
  extends Loader
{
  /**
   * Registry key for this loader. Default.getInstance passes the same text as a literal instead of
   * referring to this field, so renaming one without the other breaks the lookup.
   */
  public static final String TYPE = "CourseDbLoader";
  
  /**
   * Single-result loads declare KeyNotFoundException next to PersistenceException, so a caller can
   * catch KeyNotFoundException separately from other persistence failures.
   */
  public abstract Course loadById(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * The Connection comes from the caller, so the load can run inside work the caller is already
   * doing on that connection, such as an open transaction.
   */
  public abstract Course loadById(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * This interface does not fix the meaning of the trailing boolean; check the implementing class
   * before relying on it, and note that the same pattern recurs in later families.
   */
  public abstract Course loadById(Id paramId, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Looks up by the course id string, not by the Id object that loadById takes.
   */
  public abstract Course loadByCourseId(String paramString)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Unlike loadByCourseId, declares no checked exception, so a caller can test for a course id
   * without a try block.
   */
  public abstract boolean doesCourseIdExist(String paramString);
  
  public abstract boolean doesCourseIdExist(String paramString, Connection paramConnection);
  
  public abstract Course loadByCourseId(String paramString, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadByCourseId(String paramString, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserId(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserId(Id paramId, int paramInt)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserId(Id paramId, int paramInt, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns a count instead of a list, and declares only PersistenceException, unlike the
   * loadByUserId family, which also declares KeyNotFoundException.
   */
  public abstract int countByUserId(Id paramId, Course.ServiceLevel paramServiceLevel)
    throws PersistenceException;
  
  public abstract BbList<Course> loadByUserId(Id paramId, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * The list of strings is the sort-column input named by the method; the three-argument form and
   * its Connection form drop the trailing int.
   */
  public abstract BbList<Course> loadByUserIdAndSortColumns(Id paramId, List<String> paramList, Course.ServiceLevel paramServiceLevel, int paramInt)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdAndSortColumns(Id paramId, List<String> paramList, Course.ServiceLevel paramServiceLevel, int paramInt, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdAndSortColumns(Id paramId, List<String> paramList, Course.ServiceLevel paramServiceLevel)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdAndSortColumns(Id paramId, List<String> paramList, Course.ServiceLevel paramServiceLevel, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdAndDirectEnrollments(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * The only overload in this family that takes two booleans. Both have the same type, so the
   * compiler cannot catch swapped arguments.
   */
  public abstract BbList<Course> loadByUserIdAndDirectEnrollments(Id paramId, boolean paramBoolean1, boolean paramBoolean2, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdAndDirectEnrollments(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByServiceLevelAndRoles(Id paramId, Course.ServiceLevel paramServiceLevel, List<CourseMembership.Role> paramList)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdAndCourseMembershipRole(Id paramId, CourseMembership.Role paramRole)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdAndCourseMembershipRole(Id paramId, CourseMembership.Role paramRole, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdAndCourseMembershipRole(Id paramId, CourseMembership.Role paramRole, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdForLearners(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdForLearners(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByUserIdForLearners(Id paramId, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadByBatchUid(String paramString)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadByBatchUid(String paramString, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadByBatchUid(String paramString, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByDataSourceBatchUid(String paramString)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadByDataSourceBatchUid(String paramString, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadAllCourses()
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns Ids instead of Course objects, as a plain List rather than a BbList.
   */
  public abstract List<Id> loadAllCourseIds()
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadAllCourses(Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadAllByServiceLevel(Course.ServiceLevel paramServiceLevel)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadAllByServiceLevel(Course.ServiceLevel paramServiceLevel, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Takes no key; the implementation decides which row is returned.
   */
  public abstract Course loadSystemCourse()
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadSystemCourse(Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadCourseAndInstructorListByServiceLevel(Course.ServiceLevel paramServiceLevel)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadCourseAndInstructorListByServiceLevel(Course.ServiceLevel paramServiceLevel, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadTemplates()
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<Course> loadTemplates(Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Driven by one CourseSearch object instead of positional parameters, it returns a plain List
   * and declares no KeyNotFoundException; the category and term loads below follow the same
   * pattern.
   */
  public abstract List<Course> loadByCourseSearch(CourseSearch paramCourseSearch)
    throws PersistenceException;
  
  public abstract BbList<Course> loadByCourseCategoryId(Id paramId)
    throws PersistenceException;
  
  public abstract BbList<Course> loadByCourseCategoryId(Id paramId, Connection paramConnection)
    throws PersistenceException;
  
  public abstract BbList<Course> loadByOrgCategoryId(Id paramId)
    throws PersistenceException;
  
  public abstract BbList<Course> loadByOrgCategoryId(Id paramId, Connection paramConnection)
    throws PersistenceException;
  
  public abstract List<Course> loadByTermId(Id paramId)
    throws PersistenceException;
  
  public abstract List<Course> loadByTermId(Id paramId, Connection paramConnection)
    throws PersistenceException;
  
  public abstract Course loadByUuid(String paramString)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadByUuid(String paramString, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadByUuid(String paramString, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Stateless lookup helper, so each getInstance call goes back to PersistenceServiceFactory.
   */
  public static final class Default
  {
    public static CourseDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the object registered under this key does not
      // implement CourseDbLoader.
      return (CourseDbLoader)pm.getLoader("CourseDbLoader");
    }
  }
}
