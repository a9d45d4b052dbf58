/*
 * Abstract Log that decides whether a message is written and leaves the actual writing to
 * subclasses through the two doLogMessage methods. Every level-specific method funnels into one of
 * the two final log methods. Those methods check the level against the logger's current verbosity,
 * report qualifying messages to the New Relic agent, and then call doLogMessage. The SQL-warning
 * helpers read the warning chain from a connection, statement or result set, log each link at
 * WARNING, and clear the source. Name, file name and verbosity are public mutable fields, read
 * without synchronization.
 */
package blackboard.platform.log.impl;

import blackboard.platform.log.LogService;

import com.google.common.base.Optional;
import com.newrelic.api.agent.NewRelic;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseLogger implements FlushableLog
{
  public String _name;
  /**
   * Stays empty until setLogFileName is called; getLogFileName returns it as is.
   */
  public String _logFile = "";
  /**
   * Set by the constructors (Verbosity.DEFAULT for the one-argument form) and by
   * setVerbosityLevel; read by every log call and by isDebugEnabled.
   */
  public LogService.Verbosity _verbosity;

  @SuppressWarnings("unused")
  public BaseLogger(String name)
  {
    this(name, LogService.Verbosity.DEFAULT);
  }

  public BaseLogger(String name, LogService.Verbosity verbosity)
  {
    _name = name;
    _verbosity = verbosity;
  }

  /**
   * Subclasses write the message here. It is reached only after the verbosity check has passed and
   * the agent report has been made.
   */
  protected abstract void doLogMessage(String message, LogService.Verbosity verbosity);
  protected abstract void doLogMessage(String message, Throwable error, LogService.Verbosity verbosity);

  @Override
  public final void setVerbosityLevel(LogService.Verbosity verbosity)
  {
    _verbosity = verbosity;
  }

  @Override
  public final LogService.Verbosity getVerbosityLevel()
  {
    return _verbosity;
  }

  @SuppressWarnings("unused")
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  @Override
  public String getLogFileName()
  {
    return _logFile;
  }

  @SuppressWarnings("unused")
  public void setLogFileName(String logFile)
  {
    _logFile = logFile;
  }

  @Override
  public String getLogName()
  {
    return _name;
  }

  @Override
  public final void log(String message, Throwable error, LogService.Verbosity level)
  {
    // implies(level) decides whether the level is enabled; when it is not, nothing is written and
    // nothing is reported to the agent.
    if (_verbosity.implies(level))
    {
      // Reporting happens before writing, so the agent has already received the error even if
      // doLogMessage throws.
      noticeError(message, Optional.fromNullable(error), level);
      doLogMessage(message, error, level);
    }
  }

  @Override
  public final void log(String message, LogService.Verbosity level)
  {
    if (_verbosity.implies(level))
    {
      // There is no Throwable here, so only the level rule in noticeError can send this message to
      // the agent.
      noticeError(message, Optional.<Throwable>absent(), level);
      doLogMessage(message, level);
    }
  }

  /**
   * With a Throwable, the error is sent along with the message as a "message" parameter, whatever
   * the level. Without one, only levels whose number is below WARNING's are sent, as a plain
   * string. Example: logWarning(msg) with no error passes WARNING, which is not below itself, so
   * nothing is sent.
   */
  private void noticeError(String message, Optional<Throwable> error, LogService.Verbosity level)
  {
    if (error.isPresent())
    {
      Map<String, String> params = new HashMap<String, String>();
      params.put("message", message);
      NewRelic.noticeError(error.get(), params);
    }
    else if (level.getLevelAsInt() < LogService.Verbosity.WARNING.getLevelAsInt())
    {
      NewRelic.noticeError(message);
    }
  }

  @Override
  public final void logInfo(String message)
  {
    // The level helpers are final and always go through the final log methods, so a subclass
    // cannot skip filtering or agent reporting by overriding them.
    log(message, LogService.Verbosity.INFORMATION);
  }

  @Override
  public final void logInfo(String message, Throwable error)
  {
    log(message, error, LogService.Verbosity.INFORMATION);
  }

  @Override
  public final void logDebug(String message)
  {
    log(message, LogService.Verbosity.DEBUG);
  }

  @Override
  public final void logDebug(String message, Throwable error)
  {
    log(message, error, LogService.Verbosity.DEBUG);
  }

  @Override
  public final void logAudit(String message)
  {
    log(message, LogService.Verbosity.AUDIT);
  }

  @Override
  public final void logAudit(String message, Throwable error)
  {
    log(message, error, LogService.Verbosity.AUDIT);
  }

  @Override
  public final void logFatal(String message)
  {
    log(message, LogService.Verbosity.FATAL);
  }

  @Override
  public final void logFatal(String message, Throwable error)
  {
    log(message, error, LogService.Verbosity.FATAL);
  }

  @Override
  public final void logError(String message)
  {
    log(message, LogService.Verbosity.ERROR);
  }

  @Override
  public final void logError(String message, Throwable error)
  {
    log(message, error, LogService.Verbosity.ERROR);
  }

  @Override
  public final void logWarning(String message)
  {
    log(message, LogService.Verbosity.WARNING);
  }

  @Override
  public final void logWarning(String message, Throwable error)
  {
    log(message, error, LogService.Verbosity.WARNING);
  }

  @Override
  public final void logSqlWarnings(String message, SQLWarning errors)
  {
    // A null chain is ignored. Each warning in the chain is logged with the same message at
    // WARNING, with the warning itself as the Throwable, so each one is also sent to the agent.
    if (errors != null)
    {
      do
      {
        log(message, errors, LogService.Verbosity.WARNING);
        errors = errors.getNextWarning();
      }
      while (errors != null);
    }
  }

  @Override
  public final void logSqlWarnings(ResultSet results) throws SQLException
  {
    if (results != null)
    {
      SQLWarning warnings = results.getWarnings();
      if (warnings != null)
      {
        logSqlWarnings("WARNING from ResultSet", warnings);
        // Clearing after logging means a later call on the same result set logs only the warnings
        // raised since.
        results.clearWarnings();
      }
    }
  }

  @Override
  public final void logSqlWarnings(Connection con) throws SQLException
  {
    if (con != null)
    {
      SQLWarning warnings = con.getWarnings();
      if (warnings != null)
      {
        logSqlWarnings("WARNING from Connection", warnings);
        con.clearWarnings();
      }
    }
  }

  @Override
  public final void logSqlWarnings(Connection con, Statement stmt, ResultSet results)
          throws SQLException
  {
    // Sources are logged in the order connection, statement, result set. A null argument is
    // skipped, and an SQLException from one source stops the rest.
    logSqlWarnings(con);
    logSqlWarnings(stmt);
    logSqlWarnings(results);
  }

  @Override
  public final void logSqlWarnings(Statement stmt) throws SQLException
  {
    if (stmt != null)
    {
      SQLWarning warnings = stmt.getWarnings();
      if (warnings != null)
      {
        logSqlWarnings("WARNING from Statement", warnings);
        stmt.clearWarnings();
      }
    }
  }

  @Override
  public boolean isDebugEnabled()
  {
    // True when the current verbosity includes DEBUG, which lets callers skip building debug text.
    return _verbosity.implies(LogService.Verbosity.DEBUG);
  }
}
