package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Counts the rows of a (joined) map query that match its criteria; the result is an Integer.
 */
public class SimpleCountQuery extends SimpleJoinQuery
{
  /**
   * Whatever goes inside count(); "*" counts every matching row, while a column counts only the
   * rows where it is not null.
   */
  private final String _countExpression;

  public SimpleCountQuery( DbObjectMap map, String alias )
  {
    this( map, alias, "*" );
  }

  /**
   * @param countExpression what is counted, e.g. {@code alias.column} (rows where it is not null)
   */
  public SimpleCountQuery( DbObjectMap map, String alias, String countExpression )
  {
    super( map, alias );
    _countExpression = countExpression;
  }

  @Override
  public String getSqlQuery()
  {
    String sql = super.getSqlQuery();
    // Keeps the built query from its first " FROM " on and swaps in the count; the select list
    // must not itself contain " FROM ".
    return "SELECT count(" + _countExpression + ")" + sql.substring( sql.indexOf( " FROM " ) );
  }

  @Override
  protected void processRow( ResultSet rst ) throws SQLException, PersistenceException
  {
    // The count is the only column of the only row.
    addResult( rst.getInt( 1 ) );
  }
}
