package blackboard.persist.user.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObserverUtil
{
  /**
   * Roles that will NOT be considered eligible for observee association (i.e. cannot be observed).
   */
  public static final Set<String> NON_OBSERVEE_ROLE_IDENTIFIERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
  		User.SystemRole.OBSERVER.getIdentifier(), User.SystemRole.SYSTEM_ADMIN.getIdentifier(), User.SystemRole.GUEST.getIdentifier()
  )));

	/**
	 * Loads the course id's for courses that are enabled for the tool by the application
	 * @param applicationHandle
	 * @return the course ids, empty if none
	 */
	public static List<Id> getCourseIdsObserversCanSeeTool(String applicationHandle, Id observeeUserId)
	{
		// The named query returns course id, the course's observer-allow mask and its service
		// level, in that column order.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("observer/observer/observer.courses_for_tool_and_user");
		final List<Id> ids = new ArrayList<Id>();
		
		query.setRowHandler(new RowHandler()
		{
			@Override
			public Object processRow(SelectQuery myQuery, ResultSet rst) throws SQLException, PersistenceException
			{
			  Id courseId = Id.generateId(Course.DATA_TYPE, rst.getLong(1));
				int allowObserverMask = rst.getInt(2);
				String serviceLevel = rst.getString(3);
	      // A service level of "C" needs bit 4 in the mask, any other level needs bit 2; for
	      // example mask 6 allows both, mask 2 allows only non-"C" courses. A null service level
	      // throws here.
	      int courseMask = serviceLevel.equals("C") ? 4 : 2;
	      // Courses that fail the mask test are still returned by the row handler but are left out
	      // of the result list.
	      if((courseMask & allowObserverMask) == courseMask)
	        ids.add(courseId);
				return courseId;
			}
		});
		query.setValue("application", new StringWrapper(applicationHandle, false));
		query.setValue("observee_id", observeeUserId);
		try
		{
			query.run();
		}
		catch (PersistenceException e)
		{
			// Persistence failures are rethrown unchecked, so callers get no checked exception and
			// no partial list.
			throw new PersistenceRuntimeException(e);
		}
		return ids;
	}

  /**
   * Answer whether the specified user is the observer role user
   * @param user user to examine
   * @return true if the user's system role is the observer role
   */
  public static boolean isObserver(User user)
  {
    if((null != user && User.SystemRole.OBSERVER == user.getSystemRole()))
      return true;
    else
      return false;
  }

  /**
   * Examine the current context to determine if the user is acting in the role of observer outside a course context
   * @return true if the current context is acting in the role of observer outside a course context
   */
  public static boolean isCurrentContextUserObserver()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // True only outside a course: any course membership in the context makes this false.
    return null == ctx.getCourseMembership() && isObserver(ctx.getUser());
  }

  /**
   * Answers if the specified user can be observed
   *
   * @param user
   *          The user to check
   * @return returns whether or not the user can be observed
   */
  public static boolean canBeObservee(User user)
  {
  	// Observer, system admin and guest system roles can never be observed; a null user cannot
  	// either.
  	if (user != null && !NON_OBSERVEE_ROLE_IDENTIFIERS.contains(user.getSystemRole().getIdentifier()))
  	{
  		return true;
  	}
    return false; // ineligible for being observed
  }

  /**
   * Answer whether the current context user is an observer in the course context of this request. Note: If not in a course context, this
   * will return false.
   *
   * @return true if the current context user is an observer
   */
  public static boolean isObserveringInCourseContext()
  {

    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Unlike isCurrentContextUserObserver, this needs a course context and ignores membership.
    return ctx.hasCourseContext() && isObserver(ctx.getUser());
  }

  /**
   * Utility method to load the membership of the observed child user.
   *
   * @return the CourseMembership for observed child user for the current course
   */
  public static CourseMembership loadObservedUserMembershipInContext()
  {

    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx.hasCourseContext())
    {
      return loadObservedUserMembershipInContext(ctx.getCourseId());
    }
    // Returns null when the request has no course context.
    return null;
  }

  /**
   * Loads the observed child user's membership in the course
   *
   * @param courseId The course Id that we want the membership of the observed child user.
   * @return the CourseMembership for observed child user for this course
   */
  public static CourseMembership loadObservedUserMembershipInContext(Id courseId)
  {

    Context ctx = ContextManagerFactory.getInstance().getContext();

    if (isObserver(ctx.getUser()))
    {
      // Only the first current observee is used; if an observer has several, the others are
      // ignored here.
      List<User> list = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(ctx.getUserId());
      if(list.size() > 0)
      {
        User observedUser = list.get(0);
        try
        {
          CourseMembershipDbLoader cmdb = CourseMembershipDbLoader.Default.getInstance();
          // May return whatever the loader gives when the child is not enrolled; load failures are
          // logged and end in null rather than an exception.
          CourseMembership cm = cmdb.loadByCourseAndUserId(courseId, observedUser.getId());
          return cm;
        }
        catch (PersistenceException ex)
        {
          LogServiceFactory.getInstance().logError(
              "Failed to load membership for observed user " + observedUser.getId().toExternalString(), ex);
        }
      }
    }
    return null;
  }
}
