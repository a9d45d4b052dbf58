/*
 * Declares the database read API for CourseMembership records: loads by membership Id, user,
 * course, course and role, course and group, parent and child course, and batch uid, plus
 * availability checks and maps of users and Ids. It extends CachingLoader rather than the Loader
 * that CourseDbLoader extends. Like the course loader, most lookups come in families that add an
 * optional caller-held Connection and one or more booleans whose meaning the implementation sets.
 * The nested Default class fetches the instance registered under TYPE.
 */
package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.CachingLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

@PublicAPI
public interface CourseMembershipDbLoader
  extends CachingLoader
{
  /**
   * Registry key. Default.getInstance repeats it as a literal, so both must stay in step.
   */
  public static final String TYPE = "CourseMembershipDbLoader";
  
  public abstract CourseMembership loadById(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract CourseMembership loadById(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract CourseMembership loadById(Id paramId, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns only the user's Id rather than the whole CourseMembership.
   */
  public abstract Id loadUserIdByCourseMembershipId(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Takes four filter lists in the order the method name gives. How an empty or null list is
   * treated is up to the implementation, so check it before passing one.
   */
  public abstract List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(List<Id> paramList1, List<Id> paramList2, List<Id> paramList3, List<CourseMembership.Role> paramList, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(List<Id> paramList1, List<Id> paramList2, List<Id> paramList3, List<CourseMembership.Role> paramList)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByUserId(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByUserId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Overloads with two and three booleans both exist, and same-typed flags are easy to swap
   * without the compiler noticing.
   */
  public abstract BbList<CourseMembership> loadByUserId(Id paramId, Connection paramConnection, boolean paramBoolean1, boolean paramBoolean2)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * A single overload that returns a plain List; no Connection form exists for it.
   */
  public abstract List<CourseMembership> loadByUserIdExcludeDisabledCourses(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByUserId(Id paramId, Connection paramConnection, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Deprecated in favour of the overload that takes a Boolean, which is boxed and so can also be
   * passed as null.
   */
  @Deprecated
  public abstract List<Id> loadCourseIdsByUser(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract List<Id> loadCourseIdsByUser(Id paramId, Boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByUserIdAndRoles(Id paramId, Course.ServiceLevel paramServiceLevel, List<CourseMembership.Role> paramList)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Spelled with an upper-case UID here, unlike loadByBatchUid in CourseDbLoader.
   */
  public abstract CourseMembership loadByBatchUID(String paramString, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract CourseMembership loadByBatchUID(String paramString)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Course-scoped loads take the course's Id object, not the course id string used by
   * CourseDbLoader.loadByCourseId.
   */
  public abstract BbList<CourseMembership> loadByCourseId(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseId(Id paramId, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseIdAndRole(Id paramId, CourseMembership.Role paramRole)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseIdAndRole(Id paramId, CourseMembership.Role paramRole, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseIdAndRole(Id paramId, CourseMembership.Role paramRole, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id paramId, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Deprecated. isCourseUserEnrollmentAvailable below has the same parameters and return type, so
   * callers can switch by name alone.
   */
  @Deprecated
  public abstract boolean isCourseUserEntrollmentAvailable(Id paramId1, Id paramId2)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract boolean isCourseUserEnrollmentAvailable(Id paramId1, Id paramId2)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Declares no checked exceptions, unlike the two availability checks above it.
   */
  public abstract boolean isCourseUserExplicitlyDisabled(Id paramId1, Id paramId2);
  
  /**
   * Both parameters have the same Id type, so the compiler cannot catch swapped arguments. The
   * same holds for every two-Id method in this interface.
   */
  public abstract List<CourseMembership> loadByCourseAndGroupId(Id paramId1, Id paramId2)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract List<CourseMembership> loadByCourseAndGroupId(Id paramId1, Id paramId2, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract CourseMembership loadByCourseAndUserId(Id paramId1, Id paramId2)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract CourseMembership loadByCourseAndUserId(Id paramId1, Id paramId2, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract CourseMembership loadByCourseAndUserId(Id paramId1, Id paramId2, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract CourseMembership loadByCourseAndUserId(Id paramId1, Id paramId2, Connection paramConnection, boolean paramBoolean1, boolean paramBoolean2)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns users grouped under Id keys in a map rather than a flat list, and declares only
   * PersistenceException.
   */
  public abstract Map<Id, List<User>> loadInstructorsByUser(Id paramId)
    throws PersistenceException;
  
  public abstract Map<Id, List<User>> loadInstructorsByUser(Id paramId, Connection paramConnection)
    throws PersistenceException;
  
  public abstract List<CourseMembership> loadByCourseIdAndRoles(Id paramId, List<CourseMembership.Role> paramList)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract List<CourseMembership> loadByCourseIdAndRoles(Id paramId, List<CourseMembership.Role> paramList, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns an Id-to-Id map and, like the user maps above, declares no KeyNotFoundException.
   */
  public abstract Map<Id, Id> loadIdByCourseIdQuery(Id paramId)
    throws PersistenceException;
  
  public abstract List<CourseMembership> loadByCourseIdAndChildCourseId(Id paramId1, Id paramId2)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract List<CourseMembership> loadByCourseIdAndChildCourseId(Id paramId1, Id paramId2, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id paramId1, Id paramId2)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id paramId1, Id paramId2, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseIdWithUserInfo(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract BbList<CourseMembership> loadByCourseIdWithUserInfo(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Stateless lookup helper, so each call goes back to the persistence service factory.
   */
  public static final class Default
  {
    public static CourseMembershipDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the object registered under this key is not a
      // CourseMembershipDbLoader.
      return (CourseMembershipDbLoader)pm.getLoader("CourseMembershipDbLoader");
    }
  }
}
