/*
 * Resolves the current user's system role and, when the context carries a course, their role in
 * that course, and caches the pair as a context attribute so the lookup runs once per context. The
 * constructor calls getAuthorizationRoles, which returns the cached AuthorizationRoles or runs
 * LoadAuthorizationRolesQuery and stores its result. The query chooses a users-only statement or
 * one left-joined to course_users by whether the course id is set, and processRow maps the
 * returned strings to role enums. A persistence failure yields null roles instead of an exception.
 */
package blackboard.platform.security.authorization;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.context.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ContextAuthorization
{
  /**
   * Context attribute key under which the AuthorizationRoles holder is cached.
   */
  protected static final String AUTHORIZATION_ROLES_ATTR = "authorizationRoles";

  // This is valid only for lifetime of the context (request)
  private final AuthorizationRoles _authorizationRoles;

  public ContextAuthorization(final Context ctx)
  {
    // Resolved once here; the getters never re-read the context attribute.
    _authorizationRoles = getAuthorizationRoles(ctx);
  }

  /**
   * Note that this will be valid only for the lifetime of the context.
   */
  private AuthorizationRoles getAuthorizationRoles(final Context ctx)
  {
    AuthorizationRoles authorizationRoles =
        (AuthorizationRoles) ctx.getAttribute(AUTHORIZATION_ROLES_ATTR);

    // A cached holder is reused even when both its roles are null, because the holder itself is
    // non-null, so a failed load is not retried within the same context.
    if (authorizationRoles == null)
    {
      authorizationRoles = loadAuthorizationRoles(ctx);
      ctx.setAttribute(AUTHORIZATION_ROLES_ATTR,
                       authorizationRoles);
    }

    return authorizationRoles;
  }

  private AuthorizationRoles loadAuthorizationRoles(final Context ctx)
  {
    // The course id may be null or unset; prepareStatement and processRow both branch on that.
    final LoadAuthorizationRolesQuery
        query = new LoadAuthorizationRolesQuery(ctx.getUserId(),
                                                ctx.getCourseId());
    User.SystemRole systemRole;
    CourseMembership.Role courseRole;
    try
    {
      query.run();

      systemRole = query._systemRole;
      courseRole = query._courseRole;
    }
    catch (PersistenceException e)
    {
      // Failure leaves both roles null, which callers cannot tell apart from a user with no
      // matching row.
      systemRole = null;
      courseRole = null;
    }

    return new AuthorizationRoles(systemRole, courseRole);
  }

  public User.SystemRole getSystemRole()
  {
    return _authorizationRoles._systemRole;
  }

  public CourseMembership.Role getCourseRole()
  {
    return _authorizationRoles._courseRole;
  }

  /**
   * Immutable pair shared through the context attribute; either role may be null.
   */
  static class AuthorizationRoles
  {
    final User.SystemRole _systemRole;
    final CourseMembership.Role _courseRole;

    AuthorizationRoles(final User.SystemRole systemRole,
                       final CourseMembership.Role courseRole)
    {
      _systemRole = systemRole;
      _courseRole = courseRole;
    }
  }

  private static class LoadAuthorizationRolesQuery extends SelectQuery
  {
    private static final String SYSTEM_ROLE_QUERY =
        "SELECT system_role "
            + "FROM users "
            + "WHERE pk1 = ?";

    /**
     * The course id sits in the JOIN condition, not the WHERE clause, so a user with no membership
     * in the course still returns a row with a null cu.role and a readable system role.
     */
    private static final String SYSTEM_AND_COURSE_ROLE_QUERY =
        "SELECT u.system_role, cu.role "
            + "FROM users u "
            + "LEFT JOIN course_users cu ON cu.users_pk1 = u.pk1 "
            + "AND cu.crsmain_pk1 = ? "
            + "WHERE u.pk1 = ?";

    private final Id _userId, _courseId;

    /**
     * Written by processRow; both stay null when no row comes back.
     */
    User.SystemRole _systemRole;
    CourseMembership.Role _courseRole;

    LoadAuthorizationRolesQuery(final Id userId,
                                final Id courseId)
    {
      _userId = userId;
      _courseId = courseId;
    }

    @Override
    protected Statement prepareStatement(final Connection connection)
        throws SQLException
    {
      // A null or unset course id selects the users-only query, which returns one column.
      if (_courseId == null || !_courseId.isSet())
      {
        return prepareSystemRoleStatement(connection);
      }
      else
      {
        return prepareSystemAndCourseRoleStatement(connection);
      }
    }

    private Statement prepareSystemRoleStatement(final Connection connection)
        throws SQLException
    {
      final PreparedStatement stmt =
          connection.prepareStatement(SYSTEM_ROLE_QUERY);

      Bb5Util.setId(stmt, 1, _userId);

      return stmt;
    }

    private Statement prepareSystemAndCourseRoleStatement(final Connection connection)
        throws SQLException
    {
      final PreparedStatement stmt = 
          connection.prepareStatement(SYSTEM_AND_COURSE_ROLE_QUERY);

      // Parameter order follows the placeholders: crsmain_pk1 first, then u.pk1.
      Bb5Util.setId(stmt, 1, _courseId);
      Bb5Util.setId(stmt, 2, _userId);

      return stmt;
    }

    @Override
    protected void processRow(ResultSet resultSet)
        throws SQLException
    {
      final String systemRoleString = resultSet.getString(1);
      // A null column gives a null role instead of being passed to the mapper.
      _systemRole = (systemRoleString != null)
          ? User.SystemRole.mapToUserSystemRole(systemRoleString)
          : null;

      // Column 2 exists only in the joined query, so this repeats the test prepareStatement used
      // to pick it.
      if (_courseId != null && _courseId.isSet())
      {
        final String courseRoleString = resultSet.getString(2);
        _courseRole = (courseRoleString != null)
          ? CourseMembership.Role.mapToUserCourseRole(courseRoleString)
          : null;
      }
    }
  }
}
