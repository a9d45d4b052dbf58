/*
 * Abstract LogService that forwards each logging, SQL-warning, naming and verbosity call to a
 * single default Log. The log is set by the constructor and can be replaced later with
 * setDefaultLog. Because of this delegation, the service reports the file name, log name and
 * verbosity of whichever log is current. No per-thread override is kept: setDefaultThreadLog only
 * writes a warning through the default log.
 */
package blackboard.platform.log.impl;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public abstract class BaseLogService implements LogService
{
  /**
   * Must be non-null before any logging or query method runs, because each one dereferences it
   * directly.
   */
  private Log _defaultLog;

  /**
   * Creates the service with the given default log
   * @param defaultLog - default log for this BaseLogService
   */
  public BaseLogService(Log defaultLog)
  {
    // Goes through the public setter, so a subclass that overrides setDefaultLog also sees the
    // initial log.
    setDefaultLog(defaultLog);
  }

  public void setDefaultLog(Log defaultLog)
  {
    _defaultLog = defaultLog;
  }

  public void setDefaultThreadLog(Log defaultLog)
  {
    // The argument is ignored, whether null or not, and the shared default log stays in effect for
    // every thread; each call adds one WARNING entry to that log.
    logWarning("Thread-pinned logs are not supported by this logger");
  }

  public Log getDefaultLog()
  {
    return _defaultLog;
  }

  /**
   * Reports LogService as the interface, the same value BbLogServiceImpl returns.
   */
  public Class<?> getServiceInterface()
  {
    return LogService.class;
  }

  public String getLogFileName()
  {
    // Name and verbosity queries follow the current default log, so their results change after
    // setDefaultLog.
    return getDefaultLog().getLogFileName();
  }

  public String getLogName()
  {
    return getDefaultLog().getLogName();
  }

  public LogService.Verbosity getVerbosityLevel()
  {
    return getDefaultLog().getVerbosityLevel();
  }

  /*
   * @see blackboard.platform.log.Log#log(java.lang.String, java.lang.Throwable, blackboard.platform.log.LogService.Verbosity)
   */
  public void log(String message, Throwable error, LogService.Verbosity verbosity)
  {
    // Verbosity filtering is left to the default log; this layer passes every call through
    // unchanged.
    getDefaultLog().log(message, error, verbosity);
  }

  /*
   * @see blackboard.platform.log.Log#log(java.lang.String, blackboard.platform.log.LogService.Verbosity)
   */
  public void log(String message, LogService.Verbosity verbosity)
  {
    getDefaultLog().log(message, verbosity);
  }

  public void logDebug(String message, Throwable error)
  {
    getDefaultLog().logDebug(message, error);
  }

  public void logDebug(String message)
  {
    getDefaultLog().logDebug(message);
  }

  public void logError(String message, Throwable error)
  {
    getDefaultLog().logError(message, error);
  }

  public void logError(String message)
  {
    getDefaultLog().logError(message);
  }

  public void logFatal(String message, Throwable error)
  {
    getDefaultLog().logFatal(message, error);
  }

  public void logFatal(String message)
  {
    getDefaultLog().logFatal(message);
  }

  public void logAudit(String message, Throwable error)
  {
    getDefaultLog().logAudit(message, error);
  }

  public void logAudit(String message)
  {
    getDefaultLog().logAudit(message);
  }

  public void logInfo(String message, Throwable error)
  {
    getDefaultLog().logInfo(message, error);
  }

  public void logInfo(String message)
  {
    getDefaultLog().logInfo(message);
  }

  public void logSqlWarnings(Connection con, Statement stmt, ResultSet results)
      throws SQLException
  {
    // Any SQLException raised by the default log reaches the caller untouched.
    getDefaultLog().logSqlWarnings(con, stmt, results);
  }

  public void logSqlWarnings(Connection con) throws SQLException
  {
    getDefaultLog().logSqlWarnings(con);
  }

  public void logSqlWarnings(ResultSet results) throws SQLException
  {
    getDefaultLog().logSqlWarnings(results);
  }

  public void logSqlWarnings(Statement stmt) throws SQLException
  {
    getDefaultLog().logSqlWarnings(stmt);
  }

  public void logSqlWarnings(String message, SQLWarning errors)
      throws SQLException
  {
    getDefaultLog().logSqlWarnings(message, errors);
  }

  public void logWarning(String message, Throwable error)
  {
    getDefaultLog().logWarning(message, error);
  }

  public void logWarning(String message)
  {
    getDefaultLog().logWarning(message);
  }

  /*
   * @see blackboard.platform.log.Log#setVerbosityLevel(blackboard.platform.log.LogService.Verbosity)
   */
  public void setVerbosityLevel(LogService.Verbosity verbosity)
  {
    // Changes the level on the default Log object itself, so anything else holding that same Log
    // also sees the new level.
    getDefaultLog().setVerbosityLevel(verbosity);
  }

  public boolean isDebugEnabled()
  {
    return getDefaultLog().isDebugEnabled();
  }
}
