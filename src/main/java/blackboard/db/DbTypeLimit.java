package blackboard.db;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryParameter;
import blackboard.persist.impl.StatementPreparer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Implementations of this interface provide the db type specific functions related to limiting query results.
 */
public interface DbTypeLimit
{
  /**
   * Method for creating an sql statement that will limit the number of results returned
   * 
   * @param sql
   *          The base sql for the statement.
   * @param maxResults
   *          The maximum number of rows to be returned.
   * @return The wrapped sql for this statement.
   */
  MaxResultLimitedSql limitMaximumResults(String sql, int maxResults);

  /**
   * Creates and initializes a PreparedStatement that will limit the number of rows returned.
   * 
   * @param sql
   *          The base sql for the statement.
   * @param parameters
   *          The list of query parameters for the statement.
   * @param conn
   *          The connection to use.
   * @param startRow
   *          The row index (starting at 1) of the row we would like to return first.
   * @param maxRows
   *          The maximum number of rows to be returned.
   * @return A transformed PreparedStatement.
   * @throws PersistenceException
   * @throws SQLException
   */
  PreparedStatement prepareLimitStatement(final String sql,
                                          final List<QueryParameter> parameters,
                                          final Connection conn,
                                          final int startRow,
                                          final int maxRows)
    throws PersistenceException,
    SQLException;

  /**
   * Creates and initializes a PreparedStatement that will limit the number of rows returned.
   * 
   * @param preparer
   *          An object that describes the statement to be prepared.
   * @param conn
   *          The connection to use.
   * @param startRow
   *          The row index (starting at 1) of the row we would like to return first.
   * @param maxRows
   *          The maximum number of rows to be returned.
   * @return A transformed PreparedStatement.
   * @throws PersistenceException
   * @throws SQLException
   */
  PreparedStatement prepareLimitStatement(final StatementPreparer preparer,
                                          final Connection conn,
                                          final int startRow,
                                          final int maxRows)
    throws PersistenceException,
    SQLException;

  /**
   * Limits the number of records returned and sets the result set type.
   * 
   * @param rs
   *          The result set
   * @param startRow
   *          The row index (starting at 1) of the row we would like to return first.
   * @param maxRows
   *          The maximum number of rows to be returned.
   * @return The updated result set.
   * @throws SQLException
   */
  ResultSet limitResultSet(final ResultSet rs, final int startRow, final int maxRows)
    throws SQLException;

}
