package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A query that changes rows (insert, update, delete, procedure call) through its prepared statement.
 */
public abstract class ModificationQuery extends Query
{
  /** The number of rows the last run changed. */
  protected int _nRowsModified;

  protected PreparedStatement getStatement()
  {
    // The statement handle must be a PreparedStatement; any other statement fails with
    // ClassCastException.
    return (PreparedStatement) getStatementHandle();
  }

  @Override
  protected void doExecute( Connection con ) throws SQLException, PersistenceException
  {
    // Overwritten on each run; before the first run the count is 0.
    _nRowsModified = getStatement().executeUpdate();
  }

  public int getRowsModified()
  {
    return _nRowsModified;
  }
}
