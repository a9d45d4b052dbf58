package blackboard.db.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp2.DelegatingStatement;

/**
 * A plain statement of a {@link SafetyNetConnection}: every execution marks the connection as having work to commit,
 * and result sets report this statement.
 */
public class SafetyNetStatement extends DelegatingStatement
{
  private final SafetyNetConnection _con;

  public SafetyNetStatement( SafetyNetConnection con, Statement stmt )
  {
    super( con, stmt );
    _con = con;
  }

  @Override
  public ResultSet executeQuery( String sql ) throws SQLException
  {
    // The mark is set before running, so even a statement that fails leaves the connection flagged
    // for commit.
    _con.setHasPendingCommit();
    return new FastResultSet( this, super.executeQuery( sql ) );
  }

  @Override
  public ResultSet getResultSet() throws SQLException
  {
    ResultSet rs = super.getResultSet();
    // A null result, meaning an update count or no more results, is passed on as null, not
    // wrapped.
    return rs == null ? null : new FastResultSet( this, rs );
  }

  @Override
  public int executeUpdate( String sql ) throws SQLException
  {
    _con.setHasPendingCommit();
    return super.executeUpdate( sql );
  }

  @Override
  public boolean execute( String sql ) throws SQLException
  {
    _con.setHasPendingCommit();
    return super.execute( sql );
  }
}
