/*
 * Asks the database whether the parent join query's FROM and WHERE part matches any row, and turns
 * the single 1 or 0 it returns into a Boolean result.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tells whether a (joined) map query matches any row; the result is a Boolean.
 */
public class SimpleExistsQuery extends SimpleJoinQuery
{
  public SimpleExistsQuery( DbObjectMap map, String alias )
  {
    super( map, alias );
  }

  @Override
  public String getSqlQuery()
  {
    String sql = super.getSqlQuery();
    // Everything from " FROM " on goes inside EXISTS, e.g. "SELECT u.a FROM users u WHERE x"
    // becomes "SELECT CASE WHEN EXISTS (SELECT 1 FROM users u WHERE x) THEN 1 ELSE 0 END"; Oracle
    // needs the added FROM dual.
    return "SELECT CASE WHEN EXISTS (SELECT 1" + sql.substring( sql.indexOf( " FROM " ) ) + ") THEN 1 ELSE 0 END"
           + ( getBbDatabase().isOracle() ? " FROM dual" : "" );
  }

  @Override
  protected void processRow( ResultSet rst ) throws SQLException, PersistenceException
  {
    addResult( rst.getInt( 1 ) == 1 );
  }
}
