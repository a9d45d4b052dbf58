/*
 * Implements course-enrollment operations: loading memberships and their user ids, counting them,
 * checking a user's availability in a course, adding, changing and deleting enrollments, and
 * recording last access. Most reads and writes go straight to CourseMembershipDAO or the
 * membership loaders and persisters, and runtime persistence failures are turned back into checked
 * PersistenceExceptions. Bulk enrollment by username runs in three stages: a SQL query picks
 * candidate users, validateAddEnrollments sorts the rest into error categories, and
 * addCourseEnrollment enrolls only the eligible ones. Deleting an enrollment also removes
 * course-scoped notification, registry and delegated-grader data for that user. The class keeps no
 * fields, so each call stands alone and depends only on the request context and the database.
 */
package blackboard.platform.course.impl;

import blackboard.data.ReceiptOptions;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.StudentEnrollmentsRequestCache;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.data.user.ValidateAddEnrollmentResults;
import blackboard.persist.GroupByQueryParamsSupport;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.registry.UserRegistryEntryDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserSearch;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentManager;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.course.CourseMembershipLastActivityTask;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.impl.CourseUserInformationDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.gradebook2.impl.LimitedGraderUtil;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.TaskException;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.security.persist.impl.CourseRoleDAO;
import blackboard.platform.user.UserManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.lang.ArrayUtils;

/**
 * Stateless, so one instance can serve concurrent callers; the only per-request input read
 * implicitly is the user and course in the current Context.
 */
public class CourseEnrollmentManagerImpl implements CourseEnrollmentManager
{
  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadById(blackboard.persist.Id)
   */
  @Override
  public CourseMembership loadById(Id courseMembershipId) throws KeyNotFoundException, PersistenceException
  {
    // Both flags false, so the membership comes back without its User object and without its batch
    // uid.
    return loadById(courseMembershipId, false, false);
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadById(blackboard.persist.Id, boolean, boolean)
   */
  @Override
  public CourseMembership loadById(Id courseMembershipId, boolean withUser, boolean withBatchUid)
      throws KeyNotFoundException, PersistenceException
  {
    // A missing id surfaces as KeyNotFoundException from the DAO, not as a null return.
    return CourseMembershipDAO.get().loadById(courseMembershipId, withUser, withBatchUid);
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadByCourseId(blackboard.persist.Id)
   */
  @Override
  public List<CourseMembership> loadByCourseId(Id courseId) throws PersistenceException
  {
    return loadByCourseId(courseId, false, false);
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadByCourseId(blackboard.persist.Id, boolean, boolean)
   */
  @Override
  public List<CourseMembership> loadByCourseId(Id courseId, boolean withUser, boolean withBatchUid)
      throws PersistenceException
  {
    // The DAO reports failures as the unchecked PersistenceRuntimeException; convertToCheckedPE
    // rethrows them as the checked PersistenceException this interface declares, so the return
    // after the catch exists only to satisfy the compiler.
    try
    {
      return CourseMembershipDAO.get().loadByCourseId(courseId, withUser, withBatchUid);
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }

    return null; // line never hit
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadByCourseIdAndInstructorFlag(blackboard.persist.Id)
   */
  @Override
  public List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId) throws PersistenceException
  {
    return loadByCourseIdAndInstructorFlag(courseId, false, false);
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadByCourseIdAndInstructorFlag(blackboard.persist.Id, boolean, boolean)
   */
  @Override
  public List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, boolean withUser, boolean withBatchUid)
      throws PersistenceException
  {
    try
    {
      return CourseMembershipDAO.get().loadByCourseIdAndInstructorFlag(courseId, withUser, withBatchUid);
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }

    return null; // line never hit
  }

  /* (non-Javadoc)
   * @see blackboard.platform.course.CourseEnrollmentManager#loadByCourseIdWithUserSearch(blackboard.persist.Id, boolean, boolean, boolean, boolean, java.lang.Boolean, blackboard.persist.user.UserSearch.SearchKey, blackboard.persist.SearchOperator, java.lang.String)
   */
  @Override
  public List<CourseMembership> loadByCourseIdWithUserSearch(Id courseId, boolean withUser, boolean withBatchUid,
      boolean activeMembershipsOnly, boolean activeUsersOnly, Boolean membershipAvailable,
      UserSearch.SearchKey userSearchKey, SearchOperator userSearchOp, String userSearchText)
      throws PersistenceException
  {
    try
    {
      // The null in the argument list is a filter this method does not expose; the remaining
      // filters are passed through unchanged.
      List<CourseMembership> memberships = CourseMembershipDAO.get().loadByCourseId(courseId, withUser, withBatchUid,
          activeMembershipsOnly, activeUsersOnly, membershipAvailable, null, userSearchKey, userSearchOp,
          userSearchText);

      // The DAO may hand back memberships that already carry User objects, so they are stripped
      // when the caller asked for withUser false.
      includeUsers(withUser, memberships);
      return memberships;
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }

    return null; // line never hit
  }

  @Override
  public List<CourseMembership> loadByCourseIdWithUserAndRoleBucketSearch(Id courseId, boolean withUser, boolean withBatchUid, boolean activeMembershipsOnly, boolean activeUsersOnly,
                                                                          UserSearch.SearchKey userSearchKey,
                                                                          SearchOperator userSearchOp, String userSearchText,
                                                                          CourseMembership.RoleBucket roleBucket)
    throws PersistenceException
  {
    try
    {
      // Role-bucket variant of the search: it filters by a bucket instead of by membership
      // availability, and its errors are handled the same way as in the other search methods.
      List<CourseMembership> memberships = CourseMembershipDAO.get().loadByCourseId(courseId, withUser, withBatchUid,
                                                                                    activeMembershipsOnly, activeUsersOnly,
                                                                                    userSearchKey, userSearchOp, userSearchText,
                                                                                    roleBucket);

      includeUsers(withUser, memberships);
      return memberships;
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }

    return null; // line never hit
  }

  @Override
  public List<CourseMembership> loadByCourseIdWithUserAndRoleListSearch(Id courseId, boolean withUser, boolean withBatchUid,
                                                                          boolean activeMembershipsOnly, boolean activeUsersOnly,
                                                                          Boolean actAsInstructor,
                                                                          UserSearch.SearchKey userSearchKey, SearchOperator userSearchOp,
                                                                          String userSearchText, List<CourseMembership.Role> roles,
                                                                          boolean excludeRoles)
          throws PersistenceException
  {
    try
    {
      // The null sits in the availability position, so memberships are not filtered on
      // availability here. When excludeRoles is true the roles list is passed to the DAO as an
      // exclusion.
      List<CourseMembership> memberships = CourseMembershipDAO.get().loadByCourseId(courseId, withUser, withBatchUid,
                                                                                    activeMembershipsOnly,
                                                                                    activeUsersOnly,
                                                                                    null,
                                                                                    actAsInstructor,
                                                                                    userSearchKey, userSearchOp,
                                                                                    userSearchText, roles, excludeRoles);

      includeUsers(withUser, memberships);
      return memberships;
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }

    return null; // line never hit
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadByBatchUID(java.lang.String)
   */
  @Override
  public CourseMembership loadByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException
  {
    // The lookup is by the external batch uid string, not by primary key.
    return CourseMembershipDAO.get().loadByBatchUID(batchUID);
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadCourseMembershipsByCourseIdAndRole(blackboard.persist.Id, blackboard.data.course.CourseMembership.Role)
   */
  @Override
  public List<CourseMembership> loadCourseMembershipsByCourseIdAndRole(Id courseId,
                                                                       CourseMembership.Role role)
      throws PersistenceException
  {
    // Goes through the public loader rather than the DAO, so loader exceptions reach the caller
    // unchanged.
    CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
    return memberLoader.loadByCourseIdAndRole(courseId, role);
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadUserIdsByCourseIdAndRole(blackboard.persist.Id, blackboard.data.course.CourseMembership.Role)
   */
  @Override
  public Set<Id> loadUserIdsByCourseIdAndRole(Id courseId, CourseMembership.Role role)
      throws PersistenceException
  {
    // Returns null, not an empty set, when the loader throws KeyNotFoundException. An existing
    // course with no members in the role gives an empty set.
    Set<Id> userIds = null;

    try
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      List<CourseMembership> members = memberLoader.loadByCourseIdAndRole(courseId, role);
      // Collapsing into a set drops duplicate user ids if one user has more than one matching
      // membership.
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      userIds = null;
    }

    return userIds;
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadUserIdsByCourseIdAndRoleOnlyActiveUsers(blackboard.persist.Id, blackboard.data.course.CourseMembership.Role)
   */
  @Override
  public Set<Id> loadUserIdsByCourseIdAndRoleOnlyActiveUsers(Id courseId, CourseMembership.Role role)
          throws PersistenceException
  {
    Set<Id> userIds = null;

    try
    {
      CourseMembershipDbLoaderEx memberLoader = CourseMembershipDbLoaderEx.Default.getInstance();
      // Uses the extended loader, which filters the members down to active users before ids are
      // collected.
      List<CourseMembership> members = memberLoader.loadByCourseIdAndRoleOnlyActiveUsers(courseId, role);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      userIds = null;
    }

    return userIds;
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadUserIdsByCourseIdAndRolesList(blackboard.persist.Id, java.util.List)
   */
  @Override
  public Set<Id> loadUserIdsByCourseIdAndRolesList(Id courseId, List<CourseMembership.Role> roles)
      throws PersistenceException
  {
    Set<Id> userIds = null;

    try
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      // Matches members holding any of the given roles; the set then holds each user once,
      // whichever role matched.
      List<CourseMembership> members = memberLoader.loadByCourseIdAndRoles(courseId, roles);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      userIds = null;
    }

    return userIds;
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadAllUserIdsByCourseId(blackboard.persist.Id)
   */
  @Override
  public Set<Id> loadAllUserIdsByCourseId(Id courseId) throws PersistenceException
  {
    Set<Id> userIds = null;

    try
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      // Loads every membership of the course, whatever the role, and reduces it to the distinct
      // user ids.
      List<CourseMembership> members = memberLoader.loadByCourseId(courseId);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      userIds = null;
    }

    return userIds;
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#getUserCourseMembership(blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public CourseMembership getUserCourseMembership(Id courseId, Id userId) throws PersistenceException
  {
    try
    {
      // Passing false and -1 selects the general lookup; isCourseUserExplicitlyDisabled calls the
      // same DAO method with 2 instead. KeyNotFoundException is caught before the runtime
      // exception and turned into null, so callers test for null rather than catch.
      return CourseMembershipDAO.get().loadByCourseUserStatusAvailable(
          courseId, userId, false, -1);
    }
    catch (KeyNotFoundException knfe)
    {
      // not a member
      return null;
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }

    return null; // line never hit
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#getUserCourseMembership(java.lang.String, java.lang.String)
   */
  @Override
  public CourseMembership getUserCourseMembership(String courseId, String userId) throws PersistenceException
  {
    // Both ids are raw external strings; a null or empty value for either returns null without any
    // database access.
    if(StringUtil.notEmpty(courseId) && StringUtil.notEmpty(userId))
    {
      return getUserCourseMembership(Id.generateId(Course.DATA_TYPE, courseId), Id.generateId(User.DATA_TYPE, userId));
    }
    else
      return null;
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#isCourseUserEnrollmentAvailable(java.lang.String, java.lang.String)
   */
  @Override
  public boolean isCourseUserEnrollmentAvailable(String strCourseId, String strUserId)
  {
    // Defaults to false, so empty ids and persistence errors both read as "not available".
    boolean result = false;
    
    if(StringUtil.notEmpty(strCourseId) && StringUtil.notEmpty(strUserId))
    {
      try
      {
        // Id parsing or lookup failures are logged with both raw ids and swallowed; callers only
        // ever see a boolean.
        result = isCourseUserEnrollmentAvailable(Id.generateId(Course.DATA_TYPE, strCourseId), 
            Id.generateId(User.DATA_TYPE, strUserId));
      }
      catch(PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Error in finding out enrollment availability for user: "+
            strUserId + " in course: " + strCourseId + ".", e);
        result = false;
      }
    }
    
    return result;
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#isCourseUserEnrollmentAvailable(blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public boolean isCourseUserEnrollmentAvailable(Id courseId, Id userId)
  {
    // Delegates to the security layer's availability rule for the user in the course. The third
    // argument is left null.
    return SecurityUtil.checkUsersAvailabilityInCourse(userId, courseId, null);
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#isCourseUserExplicitlyDisabled(java.lang.String, java.lang.String)
   */
  @Override
  public boolean isCourseUserExplicitlyDisabled(String strCourseId, String strUserId)
  {
    boolean result = false;
    
    if(StringUtil.notEmpty(strCourseId) && StringUtil.notEmpty(strUserId))
    {
      try
      {
        // User and course are loaded first, so a missing user or course also ends in
        // KeyNotFoundException and returns false.
        User user = UserManagerFactory.getInstance().getUser(Id.generateId(User.DATA_TYPE, strUserId));
        Course course = CourseManagerFactory.getInstance().getCourse(Id.generateId(Course.DATA_TYPE, strCourseId));

        // a disabled membership is signalled by the load succeeding
        CourseMembershipDAO.get().loadByCourseUserStatusAvailable(
            course.getId(), user.getId(), false, 2);
        
        // Reached only if the status-2 load returned without throwing, so the result is true
        // exactly when such a membership record exists.
        result = true;
      }
      catch(KeyNotFoundException knfe)
      {
        // KeyNotFoundException must be caught before PersistenceException, its supertype, so a
        // missing record is not logged as an error.
        result = false;
      }
      catch(PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Error in finding out where user is disabled for user: "+
            strUserId + " in course: " + strCourseId + ".", e);
        result = false;
      }
    }
    
    return result;
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadCountByCourseIdWithUserSearch(blackboard.persist.Id, boolean, boolean, boolean, boolean, boolean, blackboard.persist.user.UserSearch.SearchKey, blackboard.persist.SearchOperator, java.lang.String)
   */
  @Override
  public long loadCountByCourseIdWithUserSearch(Id courseId, boolean activeMembershipsOnly,
                                                boolean activeUsersOnly,
                                                boolean includedInRosterOnly,
                                                boolean availableMembershipsOnly,
                                                boolean hasDueDateExceptionOnly,
                                                UserSearch.SearchKey userSearchKey, SearchOperator userSearchOp,
                                                String userSearchText)
      throws PersistenceException
  {
    // The false inserted after hasDueDateExceptionOnly is a DAO filter this method does not
    // expose.
    return CourseMembershipDAO.get().loadCountByCourseIdWithUserSearch(courseId, activeMembershipsOnly,
        activeUsersOnly, includedInRosterOnly, availableMembershipsOnly, hasDueDateExceptionOnly, false,
        userSearchKey, userSearchOp, userSearchText);
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#loadCountsByCourseIdWithUserSearchGroupBy(blackboard.persist.Id, boolean, boolean, boolean, boolean, boolean, blackboard.persist.user.UserSearch.SearchKey, blackboard.persist.SearchOperator, java.lang.String, blackboard.persist.GroupByQueryParamsSupport)
   */
  @Override
  public List<CourseMembership.CourseMembershipCount> loadCountsByCourseIdWithUserSearchGroupBy(Id courseId, 
                                                                               boolean activeMembershipsOnly,
                                                                               boolean activeUsersOnly,
                                                                               boolean includedInRosterOnly,
                                                                               boolean availableMembershipsOnly,
                                                                               boolean hasDueDateExceptionOnly,
                                                                               UserSearch.SearchKey userSearchKey,
                                                                               SearchOperator userSearchOp,
                                                                               String userSearchText,
                                                                               GroupByQueryParamsSupport groupBy)
      throws PersistenceException
  {
    List<CourseMembership.CourseMembershipCount> resultList;
    
    // groupBy must be non-null because its criteria are read immediately. Each count row carries a
    // role identifier string but no CourseRole object.
    resultList = CourseMembershipDAO.get().loadCountsByCourseIdWithUserSearchGroupBy(courseId, activeMembershipsOnly,
                                                                                     activeUsersOnly, includedInRosterOnly,
                                                                                     availableMembershipsOnly,
                                                                                     hasDueDateExceptionOnly, userSearchKey,
                                                                                     userSearchOp, userSearchText,
                                                                                     groupBy.getGroupByCriteria());
    
    // load the roles for the counts
    List<CourseRole> courseRoles = new ArrayList<CourseRole>();
    // One role load per count row. If two rows share an identifier, the role is loaded twice and
    // the second copy replaces the first in the map below.
    for(CourseMembership.CourseMembershipCount tmp : resultList)
    {
      CourseRole courseRole = CourseRoleDAO.get().loadByIdentifier(tmp.getIdent());
      courseRoles.add(courseRole);
    }

    // index the loaded roles by identifier
    HashMap<String,CourseRole> courseRoleMap = new HashMap<String,CourseRole>();
    // Indexes roles by identifier so each count row can be matched to its role without a second
    // database call.
    for(CourseRole tmpCourseRole : courseRoles)
    {
      courseRoleMap.put(tmpCourseRole.getIdentifier(), tmpCourseRole);
    }

    // populate the CourseRole onto the count
    for(CourseMembership.CourseMembershipCount tmp : resultList)
    {
      // A row whose identifier matched no loaded role gets a null CourseRole.
      tmp.setCourseRole(courseRoleMap.get(tmp.getIdent()));
    }
    
    return resultList;
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#persist(blackboard.data.course.CourseMembership)
   */
  @Override
  public void persist(CourseMembership courseMembership) throws PersistenceException
  {
    try
    {
      CourseMembershipDAO.get().persist(courseMembership);
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.course.CourseEnrollmentManager#modifyCourseEnrollment(java.lang.String, java.lang.String, boolean, java.lang.String)
   */
  @Override
  public void modifyCourseEnrollment(String strCourseId, String strUserId, boolean isAvailable, String role) throws PersistenceException
  {
    try
    {
      // Looks the membership up by external course and user id strings, then overwrites both its
      // availability and its role.
      CourseMembership courseUserObj = getUserCourseMembership(strCourseId, strUserId);
      // Role matching ignores case, e.g. "student" and "STUDENT" select the same role. An
      // unmatched string yields null, and that null is passed to setRole.
      CourseMembership.Role newRole = getCMRoleFromString(role);

      courseUserObj.setIsAvailable(isAvailable);
      courseUserObj.setRole(newRole);
      persist(courseUserObj);
    }
    catch (Exception e)
    {
      // Every exception from lookup, role parsing or persisting is rethrown wrapped in a
      // PersistenceException, including unchecked ones.
      throw new PersistenceException(e);
    }
  }

  
  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#deleteUserEnrollment(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public void deleteUserEnrollment(final Id courseId, Id courseMembershipId, final Id userId)
      throws PersistenceException
  {
    // The membership row is deleted first, outside the privileged block, so it is already gone by
    // the time any cleanup below fails.
    CourseMembershipDAO.get().deleteById(courseMembershipId);
    
    try
    {
      // Do this operation in elevated privileges.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        // The cleanup runs under AccessController.doPrivileged, so it is checked against this
        // code's own permissions rather than those of the callers on the stack.
        @Override
        public Object run() throws Exception
        {

          // Delete any notification recipient
          InternalNotificationStoreManagerFactory.getInstance().hardDeleteCourseRecipient(courseId, userId);

          // Delete the edit mode toggle registry
          String courseIdStr = courseId.getExternalString();
          String userIdStr = userId.getExternalString();
          // The registry key is "editMode" followed by the user's external id and then the
          // course's external id, in that order; it must match the key used when the entry was
          // written.
          UserRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndUserId("editMode" + userIdStr + courseIdStr,
                                                                                  userId, false);

          //delete delagate permission if exist
          DelegatedGraderDAO.get().deleteByCourseAndGrader(courseId, userId);
          
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // Checked exceptions from run arrive wrapped in PrivilegedActionException and are rethrown
      // unchecked, so they are not among the declared PersistenceExceptions.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#deleteCourseEnrollments(java.lang.String, java.lang.String[])
   */
  @Override
  public void deleteCourseEnrollments(String courseId, String[] ids) throws PersistenceException
  {
    // The course is loaded once to get its Id. Each entry in ids is an external user id string,
    // and each is removed in turn through deleteUserEnrollment.
    Course course = CourseManagerFactory.getInstance().getCourse(Id.generateId(Course.DATA_TYPE, courseId));
    for (String idStr : ids)
    {
      Id userId = Id.generateId(User.DATA_TYPE, idStr);
      // Looks up the membership row for this user so its id can be passed to the delete.
      CourseMembership cm = getUserCourseMembership(course.getId(), userId);
      deleteUserEnrollment(course.getId(), cm.getId(), userId);
    }
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#addCourseEnrollment(blackboard.persist.Id, blackboard.persist.Id, boolean, java.lang.String)
   */
  @Override
  public Id addCourseEnrollment(Id courseId, Id userId, boolean available, String role) throws PersistenceException
  {
    // Converts the role string by case-insensitive identifier match before delegating; an unknown
    // string passes a null role to the typed overload.
    CourseMembership.Role cmRole = getCMRoleFromString(role);
    return addCourseEnrollment(courseId, userId, available, cmRole);
  }


  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#addCourseEnrollment(blackboard.persist.Id, blackboard.persist.Id, boolean, blackboard.data.course.CourseMembership.Role)
   */
  @Override
  public Id addCourseEnrollment(Id courseId, Id userId, boolean available, CourseMembership.Role role) throws PersistenceException
  {
    // Loads both the acting user from the request context and the user being enrolled. The admin
    // check below needs both.
    User ctxUser = ContextManagerFactory.getInstance().getContext().getUser();
    User toEnroll = UserManagerFactory.getInstance().getUser(userId);
    // A non-admin acting user may not enroll a System Administrator. When the context has no user,
    // as in a background process, the check is skipped entirely.
    if (ctxUser != null && !RoleUtil.isUserSystemAdmin(ctxUser) && RoleUtil.isUserSystemAdmin(toEnroll))
    {
      String msg = "No permission to enroll a System Administrator user.";
      throw new RuntimeBbServiceException(new BbSecurityException(msg));
    }

    // A fresh membership is built from only the user, course, availability and role; every other
    // field is left at its default before persisting.
    CourseMembership courseUserObj = new CourseMembership();
    courseUserObj.setUserId(userId);
    courseUserObj.setCourseId(courseId);
    courseUserObj.setIsAvailable(available);
    courseUserObj.setRole(role);
    persist(courseUserObj);

    // The id is read after persist returns, so it reflects whatever persist assigned to the
    // object.
    return courseUserObj.getId();
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#addCourseEnrollment(java.lang.String, java.lang.String[], boolean, java.lang.String, boolean)
   */
  @Override
  public ReceiptOptions addCourseEnrollment(String courseIdStr,
      String usernames[], boolean isAvailable, String role, boolean checkDomainUser) throws PersistenceException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User ctxUser = ctx.getUser();
    ReceiptOptions ro = new ReceiptOptions();
    
    Id courseId = Id.generateId(Course.DATA_TYPE, courseIdStr);
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
        "courseManager");
    // count will be used to know whether the users are successfully enrolled or not.
    int nonObCount = 0;
    // Collects the names enrolled so far as a comma-separated list; nonObCount counts successful
    // enrollments and decides whether a comma is needed.
    StringBuilder succcessEnrolledUserNames = new StringBuilder();

    // Check for the existence of the course.
    try
    {
      // Only verifies that the course exists and that course roles can load. A failure adds an
      // error but does not stop validation, and the early return below then prevents any
      // enrollment.
      CourseManagerFactory.getInstance().getCourse(Id.generateId(Course.DATA_TYPE, courseIdStr));
      CourseRoleDbLoader.Default.getInstance().loadAll();
    }
    catch (PersistenceException p)
    {
      LogServiceFactory.getInstance().logError("Error validating course ", p);
      String errorStr = bundle.getString("courseenrol.validate.user.persistence.error");
      ro.addErrorMessage(errorStr, null);
    }
    
    // Validation lowercases the usernames array in place, so from here on the caller's array holds
    // lowercase names.
    ValidateAddEnrollmentResults results = validateAddEnrollments(ctxUser, courseId, usernames, checkDomainUser);
    
    if (CollectionUtils.notEmpty(results.getNonExistentUsers()))
    {
      ro.addErrorMessage(bundle.getString("courseenrol.validate.user.notexists",
          StringUtil.join(results.getNonExistentUsers(), ",")),null);
    }
    if (CollectionUtils.notEmpty(results.getUserAlreadyEnrolledUsers()))
    {
      ro.addErrorMessage(bundle.getString("courseenrol.validate.user.exists.in.course",
          StringUtil.join(results.getUserAlreadyEnrolledUsers(), ",")),null);
    }
    
    if (CollectionUtils.notEmpty(results.getNonDomainUsers()))
    {
      ro.addErrorMessage(bundle.getString("courseenrol.validate.user.not.in.domain",
          StringUtil.join(results.getNonDomainUsers(), ",")),null);
    }
    
    //if there is/are user(s) with error validation, return
    if(ro.getErrorCount() > 0)
    {
      // Returns as soon as any error exists: if one name fails, none of the names are enrolled.
      return ro;
    }
    
    //check again and throw exception
    if (CollectionUtils.notEmpty(results.getAdminUsers()))
    {
      //enrollment of Admin users for which the current user does not have 
      //permission will result in failure.
      String msg = "No permission to enroll a System Administrator user.";
      throw new RuntimeBbServiceException(new BbSecurityException(msg));
    }
    
    // Admin users are also listed among the eligible users, which is why the admin check above
    // must throw before this loop runs.
    for (String userName : results.getEligibleUsers())
    {
      try
      {
        User user = UserDbLoader.Default.getInstance().loadByUserName(
            userName);
        addCourseEnrollment(courseId, user.getId(), isAvailable, role);
  
        // concatenate the success message
        succcessEnrolledUserNames.append((nonObCount>0)?",":"");
        // Names are trimmed for display only; enrollment used the untrimmed name. For example,
        // "ann" then "bob" produce "ann,bob".
        succcessEnrolledUserNames.append(userName.trim());
  
        nonObCount++;
  
      }
      catch (PersistenceException e)
      {
        String errorStr = bundle.getString("courseenrol.validate.user.persistence.error");
        ro.addErrorMessage(errorStr, null);
      }
    }
    
    // The success message appears only if at least one user was enrolled; failures inside the loop
    // add errors but do not undo earlier enrollments.
    if (StringUtil.notEmpty(succcessEnrolledUserNames.toString()))
    {
      String msg = "editcourse.enrollment.add.success.message";
      ro.addSuccessMessage(bundle.getString(msg, succcessEnrolledUserNames.toString()));
    }

    // Observers are reported after the others are enrolled. They never appear among the eligible
    // users, so they are rejected without blocking anyone else.
    if (CollectionUtils.notEmpty(results.getObserverUsers()))
    {
      ro.addErrorMessage(bundle.getString("courseenrol.validate.user.no.observers",
          StringUtil.join(results.getObserverUsers(), ",")),null);
    }
    return ro;
  }

  @Override
  public ValidateAddEnrollmentResults validateAddEnrollments(User ctxUser, Id courseId, 
                             String usernames[], boolean checkDomainUser)
      throws PersistenceException
  {
    // Every input name ends in at most one of the first three lists below. A name the query
    // accepts may appear both in the admin list and in the eligible or observer list.
    List<String> userDoNotExistsList = new ArrayList<String>();
    List<String> userAlreadyEnrolledList = new ArrayList<String>();
    List<String> userNotInDomainList = new ArrayList<String>();
    List<String> adminUserList = new ArrayList<String>();
    List<String> observerUsersList = new ArrayList<String>();
    List<String> eligibleUsers = new ArrayList<String>();
    
    // Lowercase the usernames so they match the lower(user_id) comparison in the query.
    for (int i = 0; i < usernames.length; i++)
    {
      // The query compares against lower(user_id), so input names must be lowercase for the IN
      // list to match.
      usernames[i] = usernames[i].toLowerCase();
    }
    
    //the preliminary users are the eligible users based on sql query
    List<String> preliminaryEligibleUsers = 
          getEligibleUsers(ctxUser.getId(), courseId, usernames, checkDomainUser);
    
    // find users not returned by the query and categorize them
    // case 1: user does not exist, case 2: user already enrolled
    // case 3: not in domain if this parameter is set from the UI
    // case 4: if observer, still eligible.
    // case 5: if admin user and current user is not admin, not ok to enroll
    String[] invalidUsers = usernames;
    // The query returns user_id as stored, possibly in mixed case, so each result is lowercased
    // before being removed. removeElement returns a new array without the first match, so only
    // names the query did not return remain.
    for (String eligibileUser : preliminaryEligibleUsers)
    {
      // For example, input {"ann","bob","cy"} with query result ["Ann"] leaves {"bob","cy"} to be
      // categorized.
      invalidUsers = (String[]) ArrayUtils.removeElement(invalidUsers,
          eligibileUser.toLowerCase());
    }
    if (!ArrayUtils.isEmpty(invalidUsers))
    {
      for (String invalidUserName : invalidUsers)
      {
        User user;
        try
        {
          // A username with no user row is reported as nonexistent, and the loop moves on to the
          // next name.
          user = UserDbLoader.Default.getInstance().loadByUserName(invalidUserName);
        }
        catch (KeyNotFoundException e)
        {
          userDoNotExistsList.add(invalidUserName);
          // user does not exists in the system
          continue;
        }
  
        if (user != null)
        {
          //check case 2
          try
          {
            // A user who already has a membership in this course, in any state, is reported as
            // already enrolled and is not checked further.
            CourseMembership existCM = CourseMembershipDbLoader.Default.getInstance().
                loadByCourseAndUserId(courseId, user.getId());
            if (existCM != null)
            {
              userAlreadyEnrolledList.add(invalidUserName);
              continue;
            }
          }
          catch (KeyNotFoundException e)
          {
            //this user is not already enrolled in the course...continue to case 3 check
          }
  
          // check case 3 & 4
          if (ObserverUtil.isObserver(user))
          {
            // A name that failed the query but belongs to an observer is added to the preliminary
            // list, so the loop below moves it into the observer list rather than the eligible
            // one.
            preliminaryEligibleUsers.add(invalidUserName);
          }
          else
          {
            // Any other user the query excluded who exists and is not enrolled must have failed
            // the domain condition or the query's fixed pk1 exclusion, and is reported as not in
            // the domain.
            userNotInDomainList.add(invalidUserName);
          }
        }
      }
    }
    
    //check case 5
    for (String username : preliminaryEligibleUsers)
    {
      // Each accepted name is loaded again to classify it. Names came from the query or from
      // successful loads above, so the lookup is expected to find them.
      User user = UserDbLoader.Default.getInstance().loadByUserName(username);
      
      // A user is flagged as admin only when the acting user is not a System Administrator; admins
      // enrolling admins get no flag.
      if (!RoleUtil.isUserSystemAdmin(ctxUser) && RoleUtil.isUserSystemAdmin(user) )
      {
        adminUserList.add(username);
      }
      
      // Observers split off here, so an observer the SQL query itself returned is also kept out of
      // the eligible list.
      if (!ObserverUtil.isObserver(user))
      {
        eligibleUsers.add(username);
      }
      else
      {
        observerUsersList.add(username);
      }
    }
    
    ValidateAddEnrollmentResults categorizedUsers = new ValidateAddEnrollmentResults();
    categorizedUsers.setNonExistentUsers(userDoNotExistsList);
    categorizedUsers.setUserAlreadyEnrolledUsers(userAlreadyEnrolledList);
    categorizedUsers.setNonDomainUsers(userNotInDomainList);
    categorizedUsers.setAdminUsers(adminUserList);
    categorizedUsers.setObserverUsers(observerUsersList);
    categorizedUsers.setEligibleUsers(eligibleUsers);
    return categorizedUsers;
  }
  
  @Override
  public StudentEnrollmentsRequestCache getEnrollmentsLookupByUserId(Id userId) throws PersistenceException
  {
    // Builds a new cache object on every call; nothing is shared between calls.
    return new StudentEnrollmentsRequestCache(userId); 
  }
  
  @Override
  public List<CourseMembership> loadByCourseIdAndUserId(Id courseId, List<Id> userIds) throws PersistenceException
  {
    List<CourseMembership> courseMemberships = loadByCourseId(courseId);
    // Loads every membership in the course and indexes it by user id. Guava's uniqueIndex throws
    // IllegalArgumentException if two memberships share a user id.
    Map<Id, CourseMembership> map = Maps.uniqueIndex(courseMemberships.iterator(), new 
        Function<CourseMembership,Id>() {
      @Override
      public Id apply(CourseMembership arg0) {
        return arg0.getUserId();
      }});
    List<CourseMembership> enrolledMembers = new LinkedList<CourseMembership>();
    // The result follows the order of userIds, and a user id repeated in the input gives a
    // repeated membership.
    for(Id userId: userIds){
      CourseMembership cm = map.get(userId);
      if (cm != null) {
        enrolledMembers.add(cm);
      } else {
        // One requested user without a membership in the course fails the whole call with a
        // localized message; no partial list is returned.
        throw new IllegalArgumentException(LocalizationUtil.getBundleString("course", "user.unenrolled.course"));
      }
    }
    return enrolledMembers;
  }
  
  /**
   * Only the first membership is checked for a loaded User; the list is assumed to be uniformly
   * with or without users. The users are cleared through the "User" attribute, since getUser reads
   * it.
   */
  protected void includeUsers(boolean withUser, List<CourseMembership> memberships)
  {
    // loadByCourseId(courseId, withUser, ...) may have been called with withUser=true,
    // and now, something else wants to call it with withUser=false. In this case,
    // the User object's will already have been loaded and we must null out the User object.
    // (Otherwise, we would not have cared about withUser=false.)
    if (!withUser && !memberships.isEmpty() && null != memberships.get(0).getUser())
    {
      Iterator<CourseMembership> membershipsItr = memberships.iterator();
      while (membershipsItr.hasNext())
      {
        CourseMembership cm = membershipsItr.next();
        cm.getBbAttributes().setObject("User", null);
      }
    }
  }

  /**
   * Returns a set of User Ids, or null if members is null.
   */
  private Set<Id> getUserIdsSet(List<CourseMembership> members)
  {
    Set<Id> userIds = null;

    // A null list yields null while an empty list yields an empty set; the loadUserIds methods
    // pass this difference on to their callers.
    if (members != null)
    {
      userIds = new HashSet<Id>();

      for (CourseMembership member : members)
      {
        userIds.add(member.getUserId());
      }
    }

    return userIds;
  }

  /**
   * Retrieves a course membership role from the plain string, or null if none matches.
   */
  protected CourseMembership.Role getCMRoleFromString(String role)
  {
    // Linear scan over all role values with a case-insensitive comparison; the first identifier
    // that matches wins.
    for (CourseMembership.Role element : CourseMembership.Role.getValues())
    {
      if (StringUtil.isEqualIgnoreCase(role, element.getIdentifier()))
        return element;
    }

    return null;
  }
    
  /**
   * One-shot query that returns the stored user_id of each listed user who is not yet enrolled in
   * the course, and, when domain checking is on, who also lies in a domain the acting user may
   * view through the system-user-view entitlement.
   */
  private static class EligibleUsersForCourseEnrollmentQuery extends SelectQuery
  {
    private final Id _adminUserId;
    private final Id _courseId;
    private final String[] _userIds;
    private boolean _checkDomainUser;

    EligibleUsersForCourseEnrollmentQuery(Id adminUserId, Id courseId,
        String[] userIds, boolean checkDomainUser)
    {
      _adminUserId = adminUserId;
      _courseId = courseId;
      _userIds = userIds;
      _checkDomainUser = checkDomainUser;
    }

    @Override
    protected final Statement prepareStatement(Connection con)
        throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" select u.user_id from users u ");
      // Parameter 1 is the course, which excludes anyone who already has a course_users row there.
      sql.append(" where u.pk1 not in ( select users_pk1 from course_users where crsmain_pk1 = ? )");
      // When domain checking is on, parameter 2 is the acting user, whose domains and system role
      // decide which users they may see.
      if (_checkDomainUser)
      {
        sql
            .append(" and u.pk1 in ( select duv.user_pk1 from domain_user_vw duv, user_domain_vw udv, system_roles_entitlement sre ");
        sql
            .append(" where udv.user_pk1 = ? and udv.domain_pk1 = duv.domain_pk1 ");
        sql.append(" and udv.system_role = sre.system_role ");
        sql
            .append(" and sre.entitlement_uid = '"
                + CourseEntitlement.SYSTEM_USER_VIEW.getEntitlementUid()
                + "' ) ");
      }
      // Builds one placeholder per username: the loop appends " ?, " length minus one times and
      // the final "? )" closes the list, so three names give three placeholders.
      sql.append(" and lower(u.user_id) in ( ");
      int count = 0;
      while (count++ < _userIds.length - 1)
      {
        sql.append(" ?, ");
      }
      sql.append("? )");
      sql.append(" and u.pk1 not in (3) ");

      JdbcQueryHelper jqh = new JdbcQueryHelper(con, sql.toString());
      // Binding has to follow the placeholder order in the SQL: course at 1, acting user at 2 only
      // with the domain check, then usernames from 2 or 3 onward.
      jqh.setId(1, _courseId);
      count = 2;
      if (_checkDomainUser)
      {
        jqh.setId(2, _adminUserId);
        count++;
      }

      // For example, with the domain check on and two names, the names bind to parameters 3 and 4;
      // without it, to 2 and 3.
      for (String userId : _userIds)
      {
        jqh.setNString(count, userId);
        count++;
      }

      return jqh.getStatement();
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException
    {
      // Results are collected one row at a time and read back through getResults once run has
      // finished.
      addResult(rs.getString("user_id"));
    }
  }
  
  /**
   * The usernames must already be lowercase, as validateAddEnrollments arranges, because the SQL
   * lowercases only the stored column.
   */
  private List<String> getEligibleUsers(Id adminUserId, Id courseId, 
      String[] usernames, boolean checkDomainUser) throws PersistenceException
  {
    EligibleUsersForCourseEnrollmentQuery query = new EligibleUsersForCourseEnrollmentQuery(adminUserId, 
        courseId, usernames, checkDomainUser);
    // run must finish before getResults is read; a new query object is built for each call, so
    // results never carry over between calls.
    query.run();
    return query.getResults();
  }

  @Override
  public void reposition(Id courseMembershipId, int newPosition)
      throws KeyNotFoundException, PersistenceException
  {
    CourseMembershipDbPersister persister = CourseMembershipDbPersister.Default.getInstance();
    persister.reposition(courseMembershipId, newPosition);
  }

  @Override
  public boolean isUsersAreClassmateInAnyCourse(Id sourceUserId, Id targetUserId)
  {
    // Counts the source user's memberships in courses where the target user has an active,
    // available membership in an active course. Only the target's membership and the course are
    // status-filtered; the source's rows are not.
    String sql = "select count(1) from course_users where users_pk1= ? " +
                          "and crsmain_pk1 in ( " +
                          "select crsmain_pk1 from course_users cu " +
                          "join course_main c on cu.crsmain_pk1 = c.pk1 " +
                          "where cu.users_pk1 = ? and c.row_status = 0 and cu.row_status = 0 and cu.available_ind = 'Y'" +
                          ") ";
    
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, sourceUserId);
    query.setId(2, targetUserId);
    
    // Any shared qualifying course gives a count of at least one, which reads as true.
    return query.getFirstInt(0)>0;
  }
  
  @Override
  public List<CourseUserInformation> getStudentByCourseAndGrader(Id courseId, CourseMembership courseMembership)
  {
    CourseUserInformationDAO _memberDAO = CourseUserInformationDAO.get();
    // A limited grader sees only the students assigned to their membership; everyone else gets the
    // whole course student list.
    if (!LimitedGraderUtil.isLimitedGrader(courseMembership))
    {
      return _memberDAO.getStudentList(courseId);
    }
    return _memberDAO.getStudentListByLimitedGrader(courseMembership.getId());
  }

  @Override
  public void updateLastAccessDate(CourseMembership courseMembership)
  {
    if(courseMembership != null)
    {
      // Tracks whether the background task accepted the id; if not, the direct write below runs so
      // the access time is still saved.
      boolean registeredForTask = false;
      // Let the background thread do it
      String taskKey = "bb.course.membership.activity";
      // The descriptor is looked up by key on each call, and a missing descriptor is logged and
      // falls through to the direct write.
      TaskDescriptor td = TaskManagerServiceFactory.getInstance().getTaskDescriptor(taskKey);
      if (td != null)
      {
        try
        {
          TimerTask task = td.getTimerTask();
          // A task of the wrong class raises TaskException inside the same try, so it is logged
          // and handled by the direct-write fallback, like a missing task.
          if(!(task instanceof CourseMembershipLastActivityTask))
          {
            String unexpClassMsg = "Unexpected task class found for task key '" + taskKey + "'. " +
                "Expected: " + CourseMembershipLastActivityTask.class.getCanonicalName() + ", " +
                "Found: " + task.getClass().getCanonicalName();
            throw new TaskException(unexpClassMsg, null);
          }

          CourseMembershipLastActivityTask lastActivityTask = (CourseMembershipLastActivityTask)task;
          lastActivityTask.registerMemebershipToUpdate(courseMembership.getId());
          // The in-memory date is set right away so callers see it now, even though the database
          // row is written later by the task.
          courseMembership.setLastAccessDate(Calendar.getInstance());
          registeredForTask = true;
        }
        catch (TaskException te)
        {
          // Just log and continue on, it's not a fatal error.
          LogServiceFactory.getInstance().logError("Failed to reach the updater task: " + te.getMessage(), te);
        }
        catch (IllegalArgumentException iae)
        {
          // Just log and continue on, it's not a fatal error.
          LogServiceFactory.getInstance().logError("Failed to register the id: " + iae.getMessage(), iae);
        }
      }
      else
      {
        // Just log and continue on, it's not a fatal error.
        LogServiceFactory.getInstance().logError("The task '" + taskKey + "' not found in the task pool.");
      }

      // Only one of the two paths persists; a registered membership is never written here as well.
      if (!registeredForTask)
      {
        try
        {
          courseMembership.setLastAccessDate(Calendar.getInstance());
          // Writes just the last-access data. A failure is logged and swallowed, so the call never
          // fails its caller.
          CourseMembershipDbPersister.Default.getInstance().persistLastAccess(courseMembership);
        }
        catch (PersistenceException | ValidationException e)
        {
          // Just log and continue on, it's not a fatal error.
          LogServiceFactory.getInstance().logError("Failed to udpate course membership last access time: " + e.getMessage(), e);
        }
      }
    }
  }
  
  @Override
  public void checkCourseRoleAsRequired(CourseMembership.Role expectedRole) 
        throws PersistenceException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    
    Id courseId = ctx.getCourseId();
    Id userId = ctx.getUserId();
    CourseMembership courseMembership = null;
    // A lookup failure is treated the same as having no membership: the user is denied access
    // below.
    try
    {
      courseMembership = getUserCourseMembership(courseId, userId);
    }
    catch (PersistenceException e) 
    {
      // no membership; access is denied below
    }
    
    // if not null, check for equality
    if(courseMembership != null && expectedRole.equals(courseMembership.getRole()))
    {
      // Access passes only when the current user's membership in the context course has exactly
      // the expected role; a different role or no membership falls through to the denial.
      return;
    }
    
    // Otherwise deny access
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
    // The denial carries the localized text and the user's external id, and is thrown unchecked
    // rather than as a PersistenceException.
    throw new AccessException(bundle.getString("common.accessdenied.text"), userId.toExternalString());
  }
}
