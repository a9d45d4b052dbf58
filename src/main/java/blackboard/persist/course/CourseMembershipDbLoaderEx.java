package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SelectQuery;

import java.util.List;
import java.util.Map;

/**
 * Extended loader for course memberships, registered under the same loader name as the base
 * loader; the factory in Default returns an implementation of this extended interface.
 */
public interface CourseMembershipDbLoaderEx extends CourseMembershipDbLoader
{
  /** Default instance for this Loader. */
  DbLoaderFactory<CourseMembershipDbLoaderEx> Default =
    DbLoaderFactory.newInstance(
      CourseMembershipDbLoaderEx.class, 
      "CourseMembershipDbLoader");
  
  /**
   * Loads a course membership by its id.
   * 
   * @param id  Unique identifier of course membership.
   * @return  The course membership corresponding to the id
   * @throws KeyNotFoundException  if the course membership could not be found
   * @throws PersistenceException  if the data access layer encountered an error
   */
  public CourseMembership loadByIdIgnoreRowStatus(Id id)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads a course membership by its courseId and userId.
   * @param courseId Unique identifier of course.
   * @param userId Unique identifier of user.
   * 
   * @return The corresponding course membership  
   * @throws KeyNotFoundException  if the course membership could not be found
   * @throws PersistenceException  if the data access layer encountered an error
   */
  public CourseMembership loadByCourseAndUserIdIgnoreRowStatus(Id courseId, Id userId)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Fetches the course memberships of a course that are neither students nor guests.
   * 
   * @param courseId
   * @return  List of course memberships having non student roles for a particular course
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<CourseMembership> loadNonStudentsAndGuests(Id courseId)
    throws KeyNotFoundException, PersistenceException;

  
  /**
   * Loads disabled memberships for a course
   */
  public BbList<CourseMembership> loadExplicitlyDisabledByCourseId(Id courseId)
    throws KeyNotFoundException, PersistenceException; 
  
  
  /**
   * Loads explicitly disabled memberships for a master course restricted to one child course; both
   * ids are needed because memberships can belong to a child course merged into the master.
   */
  public List<CourseMembership> loadExplicitlyDisabledByCourseIdAndChildCourseId(Id masterCourseId,
                    Id childCourseId)
      throws KeyNotFoundException, PersistenceException;
  /**
   * Loads a map from parent course student memberships to child course student memberships
   */
  public Map<CourseMembership, CourseMembership> loadParentToChildStudentMembershipMap(Id courseId)
    throws KeyNotFoundException, PersistenceException;
  
  
  
  /**
   * Loads the membership for a course and user pair directly from the database, so a cached copy
   * is not what the caller gets back.
   */
  public CourseMembership loadByCourseAndUserIdFromDB(Id courseId, Id userId)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns only the ids of memberships with the given role in a course; this method declares no
   * checked exceptions, so callers have nothing to catch.
   */
  public List<Id> loadIdsByCourseIdAndRole(Id courseId, CourseMembership.Role role);
  
  
  /**
   * Loads the memberships of active users with the given role in a course.
   * 
   * @param orgCourseId the course id
   * @return list of course memberships
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public BbList<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id orgCourseId, CourseMembership.Role salNoCheck)
      throws KeyNotFoundException, PersistenceException;
  
  
  /**
     * Loads the memberships of active users with the given role in a course.
     * @param role
     * @param salBasedMembershipCheck do not perform membership check for add or remove operations if false
     * @return
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
  public List<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers (Id courseId, CourseMembership.Role role, boolean salBasedMembershipCheck) 
               throws  KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the course memberships of a course that have the given entitlement.
   * @param courseId
   * @param entitlement
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<CourseMembership> loadByCourseIdAndEntitlement(Id courseId, String entitlement)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * load course memberships by userId and a list of roles which should not filter disabled courses
   * @param userId
   * @param serviceLevel
   * @param validRoles
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<CourseMembership> loadByUserIdAndRolesValidCourse(Id userId, Course.ServiceLevel serviceLevel,
                      List<CourseMembership.Role> validRoles)
                        throws KeyNotFoundException, PersistenceException;
  
  /** 
   * Count the number of Course Memberships for a support user for a 
   * course
   * 
   * @param courseId
   * @return
   * @throws PersistenceException
   */
  public Long loadCountForValidUserByCourse(Id courseId)
                            throws KeyNotFoundException, PersistenceException;
  
  /** 
   * Count the number of Course Memberships for a support user for a 
   * a group
   * 
   * @param groupId
   * @return
   * @throws PersistenceException
   */
  public Long loadCountForValidUserByGroup(Id groupId)
                            throws KeyNotFoundException, PersistenceException;
  
  /**
   * Fetch data through a select query instead of fetching by key.
   * 
   * @param query  A query object that provides constraints and other parameters for building the SQL predicate
   * 
   * @return  The list of course memberships
   * @throws KeyNotFoundException if an object isn't found
   * @throws PersistenceException if an error occurs while reading/writting to the data layer 
   */
  public List<CourseMembership> loadBySelectQuery(SelectQuery query)
      throws KeyNotFoundException, PersistenceException;
  
}
