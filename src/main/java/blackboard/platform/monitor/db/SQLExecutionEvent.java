package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;

import java.sql.SQLException;

/**
 * Event class representing SQL statements
 */
@PublicAPI
public class SQLExecutionEvent
  extends ConnectionMonitorEvent
{
  /**
   * Create a new event
   *
   * @param monitor Reference to the monitor firing this event
   * @param sql The SQL statement
   * @param elapsedTime Elapsed time of the statement
   */
  public SQLExecutionEvent(ConnectionMonitor monitor, String sql, long elapsedTime)
  {
    super(monitor);
    _sql = sql;
    _elapsedTime = elapsedTime;
  }

  /**
   * Create a new error event
   *
   * @param monitor Reference to the monitor firing this event
   * @param sql The SQL statement
   * @param elapsedTime Elapsed time of the statement
   * @param error The database error
   */
  public SQLExecutionEvent(ConnectionMonitor monitor, String sql, long elapsedTime,
    SQLException error)
  {
    // Delegating keeps the SQL, elapsed time and monitor assignments in one place; only the error
    // is added here.
    this(monitor, sql, elapsedTime);
    // A null error means success: the monitor dispatches to sqlExecuted when this is null and to
    // sqlErrorOccurred otherwise.
    _error = error;
  }

  /**
   * Get the SQL
   *
   * @return The SQL executed
   */
  public String getSQL()
  {
    return _sql;
  }

  /**
   * Get the elapsed time
   *
   * @return The elapsed time
   */
  public long getElapsedTime()
  {
    // The unit is whatever the caller passed to handleSQLExecuted; this class does no conversion.
    return _elapsedTime;
  }

  /**
   * Get the error, if any, that occurred
   *
   * @return The error or <tt>null</tt>
   */
  public SQLException getError()
  {
    return _error;
  }

  private final String _sql;
  private final long _elapsedTime;
  /**
   * Not final because only the four-argument constructor sets it; events from the three-argument
   * constructor keep null.
   */
  private SQLException _error = null;
}
