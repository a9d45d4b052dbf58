/*
 * Loads course membership records by passing each query to the CourseMembershipDAO singleton,
 * bound to a caller-supplied JDBC Connection through withConnection where one is accepted. Most
 * public methods are overload chains that fill in a null connection or false flags and end in one
 * full-argument variant that makes the DAO call. The DAO reports failures as the unchecked
 * PersistenceRuntimeException. Most methods turn it into checked exceptions: when
 * getIsKeyNotFoundException is set, the cause is rethrown as KeyNotFoundException, and otherwise
 * it is wrapped in PersistenceException. Where the interface promises a BbList, the DAO's plain
 * List is wrapped by bbList, and the class declares no fields of its own.
 */
package blackboard.persist.course.impl;

import blackboard.base.BbList;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the course membership loader interface on top of NewBaseDbLoader. Only
 * loadBySelectQuery uses the base class directly, while every other query goes to
 * CourseMembershipDAO.
 */
public class CourseMembershipDbLoaderImpl extends NewBaseDbLoader<CourseMembership> implements CourseMembershipDbLoaderEx
{
  // Id Load
  /**
   * {@inheritDoc}
   */
  @Override
  public CourseMembership loadById(Id id) throws KeyNotFoundException,
      PersistenceException
  {
    // Unlike the list loaders, this catch never checks the key-not-found flag, so every
    // PersistenceRuntimeException reaches the caller as a PersistenceException. A
    // KeyNotFoundException thrown directly by the DAO still passes through as declared.
    try
    {
      // Uses the DAO's valid-row-status lookup, whereas loadByIdIgnoreRowStatus calls the plain
      // DAO loadById.
      return CourseMembershipDAO.get().loadByIdWithValidRowStatus(id);
    } catch(PersistenceRuntimeException prex) {
      throw new PersistenceException(prex);
    }
  }
  
  @Override
  public List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(List<Id> ids,
                                                                          List<Id> courseIds,
                                                                          List<Id> userIds,
                                                                          List<Role> roleIds,
                                                                          Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // withConnection returns the DAO to query through, so the lookup runs on the caller's
      // connection.
      return CourseMembershipDAO.get().withConnection(con).loadByIdsAndCourseIdsAndUserIdsAndRoleIds(ids,
                                                                                                       courseIds,
                                                                                                       userIds,
                                                                                                       roleIds);
    } catch(PersistenceRuntimeException prex) {
      // Every translating catch in this class follows this pattern. With the flag set, the cause
      // is cast and rethrown unchanged, so the cast relies on that cause being a
      // KeyNotFoundException.
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(List<Id> ids,
                                                                          List<Id> courseIds,
                                                                          List<Id> userIds,
                                                                          List<Role> roleIds)
      throws KeyNotFoundException, PersistenceException
  {
    // No try block here, so a PersistenceRuntimeException from the DAO reaches the caller
    // unchecked, unlike the Connection overload above.
    return CourseMembershipDAO.get().loadByIdsAndCourseIdsAndUserIdsAndRoleIds(ids,
                                                                               courseIds,
                                                                               userIds,
                                                                               roleIds);
  }
  
  @Override
  public CourseMembership loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Has no catch of its own. When called from the three-argument loadById below, that method's
    // catch wraps any runtime failure from here.
    return CourseMembershipDAO.get().withConnection(con).loadByIdWithValidRowStatus(id);
  }
  
  @Override
  public CourseMembership loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Calls the DAO's plain loadById rather than the valid-row-status variant, and does no
    // exception translation.
    return CourseMembershipDAO.get().loadById(id);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CourseMembership loadById(Id id, Connection con, boolean withUser) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // The two branches reach different DAO methods. withUser true calls loadById(id, true,
      // false) on the bound DAO, while false goes through loadById(id, con) and so through
      // loadByIdWithValidRowStatus.
      if(withUser)
        return CourseMembershipDAO.get().withConnection(con).loadById(id, withUser, false);
      else
        return loadById(id, con);
    } catch(PersistenceRuntimeException prex) {
      // Both branches run inside the try, so a runtime failure from either one comes out as
      // PersistenceException, and key-not-found is never unwrapped here.
      throw new PersistenceException(prex);
    }
  }

  // User Id Load
  /**
   * {@inheritDoc}
   */
  @Override
  public final BbList<CourseMembership> loadByUserId(Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    // Start of a chain: (userId) adds a null connection, then both flags become false, then
    // excludeDisabledCourses becomes false, and the five-argument version makes the DAO call.
    // Every link is final, so subclasses cannot reroute it.
    return loadByUserId(userId, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final BbList<CourseMembership> loadByUserId(Id userId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, con, false, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final BbList<CourseMembership> loadByUserId(Id userId, Connection con, boolean withUser, boolean onlyAvailable)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, con, withUser, onlyAvailable, false);
  }

  @Override
  public final List<CourseMembership> loadByUserIdExcludeDisabledCourses(Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    // The only entry point that sets excludeDisabledCourses to true. It uses a null connection and
    // no user or availability filtering, and returns the BbList typed as a plain List.
    return loadByUserId(userId, null, false, false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final BbList<CourseMembership> loadByUserId(Id userId, Connection con, boolean withUser, boolean onlyAvailable, boolean excludeDisabledCourses)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // All three flags are passed to the DAO unchanged, and its List result is wrapped by bbList.
      return bbList(CourseMembershipDAO.get().withConnection(con).loadByUserId(userId, withUser, onlyAvailable, excludeDisabledCourses));
    } catch(PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Deprecated
  @Override
  public List<Id> loadCourseIdsByUser(Id userId) 
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // This deprecated overload behaves like loadCourseIdsByUser(userId, false).
      return CourseMembershipDAO.get().loadCourseIdsByUser(userId, false);
    } catch(PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Id> loadCourseIdsByUser(Id userId, Boolean excludeHidden)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // excludeHidden is a boxed Boolean passed as is, so what a null value does is up to the DAO.
      return CourseMembershipDAO.get().loadCourseIdsByUser(userId, excludeHidden);
    } catch(PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public final BbList<CourseMembership> loadByUserIdAndRoles(Id userId, ServiceLevel serviceLevel, List<Role> roles)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Passes false as the last DAO argument. loadByUserIdAndRolesValidCourse below makes the
      // same call with true.
      return bbList(CourseMembershipDAO.get().loadByUserIdAndRoles(userId, serviceLevel, roles, false));
    } catch(PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public final List<CourseMembership> loadByUserIdAndRolesValidCourse(Id userId, ServiceLevel serviceLevel, List<Role> roles)
      throws KeyNotFoundException, PersistenceException
  {
    // Differs from loadByUserIdAndRoles only in the true last argument. It has no BbList wrapping
    // and no exception translation, so runtime failures escape unchecked.
    return CourseMembershipDAO.get().loadByUserIdAndRoles(userId, serviceLevel, roles, true);
  }

  @Override
  public CourseMembership loadByBatchUID(String batchUID, Connection con) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Key-not-found is not unwrapped here: every runtime failure becomes PersistenceException.
      return CourseMembershipDAO.get().withConnection(con).loadByBatchUID(batchUID);
    } catch(PersistenceRuntimeException prex) {
      throw new PersistenceException(prex);
    }
  }

  @Override
  public CourseMembership loadByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection. Whatever the DAO does with null decides which connection
    // is used.
    return loadByBatchUID(batchUID, null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    // Chain: (courseId) adds a null connection, then withUser becomes false, then the
    // three-argument version queries.
    return loadByCourseId(courseId, null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, con, false);
  }

  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId, Connection con, boolean withUser)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // The third DAO argument is always false from this loader.
      return bbList(CourseMembershipDAO.get().withConnection(con).loadByCourseId(courseId, withUser, false));
    } catch(PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public BbList<CourseMembership> loadExplicitlyDisabledByCourseId(Id courseId) 
    throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Uses the unbound DAO, because no connection parameter exists for this query.
      return bbList(CourseMembershipDAO.get().loadExplicitlyDisabledByCourseId(courseId));
    } catch(PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }
  
  @Override
  public BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, Role role)
      throws KeyNotFoundException, PersistenceException
  {
    // Chain ending in the four-argument overload with a null connection and withUser false.
    return loadByCourseIdAndRole(courseId, role, null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, Role role, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndRole(courseId, role, con, false);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, Role role, Connection con, boolean withUser)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // The role is passed to the DAO as given, and the result is wrapped into a BbList.
      return bbList(CourseMembershipDAO.get().withConnection(con).loadByCourseIdAndRole(courseId, role, withUser));
    } catch(PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public List<Id> loadIdsByCourseIdAndRole(Id courseId, Role role) {
    // Declares no checked exceptions and has no catch, so DAO failures propagate as runtime
    // exceptions.
    return CourseMembershipDAO.get().loadIdsByCourseIdAndRole(courseId, role);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    // Chain ending in the three-argument overload with a null connection and withUser false.
    return loadByCourseIdAndInstructorFlag(courseId, null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndInstructorFlag(courseId, con, false);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, Connection con, boolean withUser)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // As in loadByCourseId, the trailing DAO argument is fixed to false.
      return bbList(CourseMembershipDAO.get().withConnection(con).loadByCourseIdAndInstructorFlag(courseId, withUser, false));
    }
    catch(PersistenceRuntimeException prex)
    {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }
  
  @Override
  public List<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<Role> roles)
      throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadByCourseIdAndRoles(courseId, roles, null);
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<Role> roles, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Returns the DAO's List directly, with no BbList wrapping.
      return CourseMembershipDAO.get().withConnection(con).loadByCourseIdAndRoles(courseId, roles);
    } catch (PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }
  
  @Override
  public List<CourseMembership> loadNonStudentsAndGuests(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Translates exceptions like the other list loaders, but always uses the unbound DAO.
      return CourseMembershipDAO.get().loadNonStudentsAndGuests(courseId);
    } catch (PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public List<CourseMembership> loadByCourseAndGroupId(Id courseId, Id groupId)
      throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadByCourseAndGroupId(courseId, groupId, null);
  }

  @Override
  public List<CourseMembership> loadByCourseAndGroupId(Id courseId, Id groupId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Both ids go to the DAO unchanged, and the result is the DAO's List.
      return CourseMembershipDAO.get().withConnection(con).loadByCourseAndGroupId(courseId, groupId);
    } catch (PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public boolean isCourseUserEntrollmentAvailable(Id courseId, Id userId)
  {
    // Returns exactly what isCourseUserEnrollmentAvailable returns for the same arguments.
    return isCourseUserEnrollmentAvailable(courseId, userId);
  }

  @Override
  public boolean isCourseUserEnrollmentAvailable(Id courseId, Id userId)
  {
    try
    {
      // Makes the same DAO call as loadByCourseAndUserIdIgnoreRowStatus (onlyAvailable false, last
      // argument -1), but here a failure yields false instead of an exception.
      CourseMembership cm = CourseMembershipDAO.get().loadByCourseUserStatusAvailable(courseId, userId, false, -1);
      // A membership that is found still yields false if its own availability flag is off.
      return cm.getIsAvailable();
    }
    catch(KeyNotFoundException ex)
    {
    }
    catch(PersistenceRuntimeException pex)
    {
    }
    // Reached when the DAO throws KeyNotFoundException or PersistenceRuntimeException. Any other
    // exception propagates.
    return false;
  }


  @Override
  public boolean isCourseUserExplicitlyDisabled(Id courseId, Id userId)
  {    
    try
    {
      // The returned membership is ignored: a normal return alone means a matching row exists.
      // This is the same DAO method as above, with 2 as the last argument instead of -1.
      CourseMembershipDAO.get().loadByCourseUserStatusAvailable(courseId, userId, false, 2);
      // Reports true without checking any field of the loaded membership.
      return true;
    }
    catch(KeyNotFoundException ex)
    {
    }
    catch(PersistenceRuntimeException pex)
    {
    }
    // Either no row matched or the lookup failed. The two cases are not told apart.
    return false;
  }
  
  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    // Every shorter overload ends in the five-argument version with defaults: null connection,
    // withUser false, onlyAvailable false.
    return loadByCourseAndUserId(courseId, userId, null, false, false);
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Same as the two-argument form, but bound to the caller's connection.
    return loadByCourseAndUserId(courseId, userId, con, false, false);
  }
  
  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean withUser)
          throws KeyNotFoundException, PersistenceException
  {

    // Fills in onlyAvailable false.
    return loadByCourseAndUserId(courseId, userId, con, withUser, false);
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean withUser, boolean onlyAvailable)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // The DAO is bound to the connection once, and both branches below use it.
      CourseMembershipDAO dao = CourseMembershipDAO.get().withConnection(con);
      // withUser picks between two DAO methods. Both receive onlyAvailable and 0 as their last
      // arguments.
      if(withUser)
        return dao.loadByCourseAndUserIdWithUser(courseId, userId, onlyAvailable, 0);
      else
        return dao.loadByCourseUserStatusAvailable(courseId, userId, onlyAvailable, 0);
    } catch(PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public CourseMembership loadByCourseAndUserIdIgnoreRowStatus(Id courseId, Id userId)
          throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Same call as the availability check above. Here any runtime failure is wrapped in
      // PersistenceException, and a KeyNotFoundException from the DAO propagates as declared.
      return CourseMembershipDAO.get().loadByCourseUserStatusAvailable(courseId, userId, false, -1);     
    } catch(PersistenceRuntimeException prex) {
      throw new PersistenceException(prex);
    }
      
  }

  @Override
  public Map<CourseMembership, CourseMembership> loadParentToChildStudentMembershipMap(Id childCourseId)
  {
    // Declares no checked exceptions, so DAO failures reach the caller as runtime exceptions.
    return CourseMembershipDAO.get().loadParentToChildStudentMembershipMap(childCourseId);
  }

  /**
   * Load user id based on course membership Id.
   * 
   * @param id course membership id
   * @return user id
   */
  @Override
  public Id loadUserIdByCourseMembershipId(Id id)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Key-not-found is unwrapped to its cause, as in the list loaders.
      return CourseMembershipDAO.get().loadUserIdByCourseMembershipId(id);
    } catch(PersistenceRuntimeException prex) {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  /**
   * Loads list of user ids in this course as a map, userId -> CourseId
   * @param courseId
   * @return Map of user Id -> course Id for course course id
   * @throws PersistenceException 
   */
  @Override
  public Map<Id,Id> loadIdByCourseIdQuery(Id courseId)
      throws PersistenceException
  {
    try
    {
      // Any runtime failure, including a flagged key-not-found, becomes PersistenceException,
      // since this method declares no KeyNotFoundException.
      return CourseMembershipDAO.get().loadIdByCourseIdQuery(courseId);
    } catch(PersistenceRuntimeException prex) {
      throw new PersistenceException(prex);
    }  
  }
  
  @Override
  public List<CourseMembership> loadByCourseIdAndChildCourseId(Id masterCourseId,
      Id childCourseId) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadByCourseIdAndChildCourseId(masterCourseId, childCourseId, null);
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndChildCourseId(Id masterCourseId,
      Id childCourseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Both course ids go to the connection-bound DAO.
      return CourseMembershipDAO.get().withConnection(con).loadByCourseIdAndChildCourseId(masterCourseId, childCourseId);
    }
    catch(PersistenceRuntimeException prex)
    {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }
  
  @Override
  public List<CourseMembership> loadExplicitlyDisabledByCourseIdAndChildCourseId(Id masterCourseId,
      Id childCourseId) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Has no connection overload and always uses the unbound DAO.
      return CourseMembershipDAO.get().loadExplicitlyDisabledByCourseIdAndChildCourseId(masterCourseId, childCourseId);
    }
    catch(PersistenceRuntimeException prex)
    {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException)prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }
  
  /**
   * Left empty, so calling it has no effect.
   */
  @Override
  public void refreshCache()
  { }
  
  @Override
  public String getCacheFileName()
  { 
    // Always returns the same constant file name.
    return "course_users.db"; 
  }

  @Override
  public CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id childCourseId, Id parentCourseMembershipId)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Key-not-found is not unwrapped here: any runtime failure becomes PersistenceException.
      return CourseMembershipDAO.get().loadByChildCourseIdAndParentCourseMembershipId(childCourseId, parentCourseMembershipId);
    }
    catch (PersistenceRuntimeException pe)
    {
      throw new PersistenceException(pe);
    }
  }
  
  @Override
  public CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id childCourseId, Id parentCourseMembershipId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Same lookup as the two-argument overload, but run through the connection-bound DAO.
      return CourseMembershipDAO.get().withConnection(con).loadByChildCourseIdAndParentCourseMembershipId(childCourseId, parentCourseMembershipId);
    }
    catch (PersistenceRuntimeException pe)
    {
      throw new PersistenceException(pe);
    }
  }
  
  @Override
  public CourseMembership loadByCourseAndUserIdFromDB(Id courseId, Id userId)
          throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Wraps every runtime failure in PersistenceException without checking the key-not-found
      // flag.
      return CourseMembershipDAO.get().loadByCourseAndUserIdFromDB(courseId, userId);
    } 
    catch(PersistenceRuntimeException prex) 
    {
      throw new PersistenceException(prex);
    }
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndEntitlement(Id courseId, String entitlement) throws KeyNotFoundException, PersistenceException
  {
    // Runs outside the try, so nothing this role lookup throws goes through the translation below.
    List<CourseRole> courseRoles = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement(entitlement);

    // An entitlement that matches no course role leaves this list empty, and the empty list still
    // goes to the DAO.
    List<Role> roles = new ArrayList<Role>();
    for(CourseRole role: courseRoles)
    {
      // Only the identifier is taken from each CourseRole. It fills both the first and third Role
      // arguments, with 100 as the second.
      roles.add(new Role(role.getIdentifier(), 100, role.getIdentifier()));
    }

    try
    {
      // Always uses the unbound DAO. This is the same DAO call that loadByCourseIdAndRoles makes
      // with explicit roles.
      return CourseMembershipDAO.get().loadByCourseIdAndRoles(courseId, roles);
    } 
    catch (PersistenceRuntimeException prex) 
    {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException) prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }
  
  /**
   * Wraps a DAO result list into the BbList type that several interface methods return.
   */
  private BbList<CourseMembership> bbList(List<CourseMembership> cms)
  {
    return new BbList<CourseMembership>(cms);
  }
  
  @Override
  public BbList<CourseMembership> loadByCourseIdWithUserInfo(Id courseId)
          throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadByCourseIdWithUserInfo(courseId, null);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdWithUserInfo(Id courseId, Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // The DAO method used here is its only-active-users variant, and the result is wrapped into
      // a BbList.
      return bbList(CourseMembershipDAO.get().withConnection(con).loadByCourseIdWithUserInfoOnlyActiveUsers(courseId));
    } 
    catch (PersistenceRuntimeException prex) 
    {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException) prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(
      Id courseId, Role role) throws KeyNotFoundException,
      PersistenceException
  {
    try
    {
      // Fixes onlyAvailable to Boolean.TRUE and wraps the result. The overload below lets the
      // caller choose, but returns a plain List.
      return bbList(CourseMembershipDAO.get().loadByCourseIdAndRoleOnlyActiveUsers(courseId, role, Boolean.TRUE));
    } 
    catch (PersistenceRuntimeException prex) 
    {
      if(prex.getIsKeyNotFoundException())
      {
        throw (KeyNotFoundException) prex.getCause();
      }
      else
      {
        throw new PersistenceException(prex);
      }
    }
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(
      Id courseId, Role role, boolean onlyAvailable)
      throws KeyNotFoundException, PersistenceException
  {
    // Has no try block, so DAO runtime failures escape unchecked.
    return CourseMembershipDAO.get().loadByCourseIdAndRoleOnlyActiveUsers(courseId, role, onlyAvailable);
  }
  
  @Override
  public Map<Id,List<User>> loadInstructorsByUser(Id userId)
      throws PersistenceException
  {
    // Delegates with a null connection.
    return loadInstructorsByUser(userId, null);
  }
    
  @Override
  public Map<Id,List<User>> loadInstructorsByUser(Id userId, Connection con)
          throws PersistenceException
  {
    try 
    {
      // The map returned by the DAO is passed back unchanged.
      return CourseMembershipDAO.get().withConnection(con).loadActiveInstructorsByUser(userId);
    } 
    catch (PersistenceRuntimeException prex) 
    {
      // The runtime exception decides through convertToCheckedPE what reaches the caller.
      prex.convertToCheckedPE();
    }
    
    // Reached only if convertToCheckedPE returns normally, in which case the caller gets null
    // rather than a map.
    return null;
  }

  @Override
  public Long loadCountForValidUserByCourse(Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    // The long list of fixed flags and nulls picks one configuration of the DAO's search count. No
    // exception translation is done.
    return CourseMembershipDAO.get().loadCountByCourseIdWithUserSearch(
        courseId, false, true, false, false, false, true, null, null, null);
  }

  @Override
  public Long loadCountForValidUserByGroup(Id groupId)
      throws KeyNotFoundException, PersistenceException
  {
    // Returns the DAO count directly, with no exception translation.
    return CourseMembershipDAO.get().loadCountByGroupId(groupId);
  }

  @Override
  public List<CourseMembership> loadBySelectQuery(SelectQuery query) throws KeyNotFoundException, PersistenceException
  {
    // The only method that bypasses CourseMembershipDAO: it runs the given query through the base
    // class loadList with null as the second argument.
    return super.loadList(query, null);
  }
}
