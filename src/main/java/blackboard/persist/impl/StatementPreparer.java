package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Statement preparers will be responsible for preparing an entire statement and for binding
 * the values to that statement.
 *
 */
public interface StatementPreparer
{
  /**
   * This should be doing a create prepared statement with the connection object
   * and doing any processing that will be statement specific.
   *
   * @param con
   * @param strSql The generated SQL statement to prepare.
   * @return
   * @throws SQLException
   * @throws PersistenceException
   */
  public PreparedStatement prepare(Connection con, String strSql) throws SQLException, PersistenceException;

  /**
   * The SQL that is expected within the prepared statement.
   *
   * @return The ?-version of the SQL statement which is prepared.
   *
   * @throws PersistenceException
   */
  public String getSql() throws PersistenceException;

  /**
   * Bind the values for the object to the statement and increment the index.
   *
   * @param stmt Prepared statement to bind to
   * @param startAt
   * @return the number of binds performed
   */
  public int bind(PreparedStatement stmt, int startAt) throws SQLException, PersistenceException;
}
