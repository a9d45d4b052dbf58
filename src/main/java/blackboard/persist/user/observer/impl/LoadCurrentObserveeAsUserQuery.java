/*
 * Selects the observer's observees from users joined to observer_user, with a left join to the
 * observer's user_registry row. The ordering puts the observee named there first, then sorts by
 * user_id. addResult keeps only the first row it is given, so the query yields at most one user.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.user.impl.UserDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loads the observee an observer currently looks at: the one named by the observer's
 * "current_observee" registry entry, else the first enabled observee by user name. The result
 * holds at most one user.
 */
public class LoadCurrentObserveeAsUserQuery extends UnmarshallSelectQuery
{
  private final Id _observerId;

  public LoadCurrentObserveeAsUserQuery(User observer)
  {
    // Dereferences the observer, so a null observer throws a NullPointerException.
    this(observer.getId());
  }

  public LoadCurrentObserveeAsUserQuery(Id observerId)
  {
    _observerId = observerId;
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    // The alias "u" must match the alias used in the select list and joins below.
    return new DbBbObjectMapUnmarshaller(UserDbMap.MAP, "u");
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    // The left join matches only a registry row whose value is this observee's pk1 written as
    // text. The CASE gives that row 0 and all others 1, and user_id then breaks ties. For example,
    // with enabled observees "amy" and "bob" and the registry naming bob, bob comes first; with no
    // registry entry, amy does.
    String sql = "SELECT " + UserDbMap.MAP.getSelectColumnListSql("u")
                 + " FROM users u INNER JOIN observer_user ou ON ou.users_pk1 = u.pk1"
                 + " LEFT JOIN user_registry ur ON ur.users_pk1 = ou.observer_pk1 AND ur.registry_key = ?"
                 + " AND ur.registry_value = CAST(u.pk1 AS VARCHAR(20))"
                 + " WHERE ou.observer_pk1 = ? AND ou.row_status = 0 AND u.row_status = 0"
                 + " ORDER BY CASE WHEN ur.pk1 IS NULL THEN 1 ELSE 0 END, u.user_id";
    PreparedStatement stmt = con.prepareStatement(sql);
    // Binding order follows the placeholders: the registry key in the join comes before the
    // observer id in the WHERE clause.
    stmt.setString(1, "current_observee");
    Bb5Util.setId(stmt, 2, _observerId);
    return stmt;
  }

  @Override
  protected void addResult(Object result)
  {
    // Later rows passed here are dropped, so the single result is the top of the ORDER BY.
    if (getResults().isEmpty())
    {
      super.addResult(result);
    }
  }
}
