/*
 * Wraps another FlushableLog so that each message is written by that log and, while a log monitor
 * is active, also handed to that monitor. The monitor is built and initialized in the constructor
 * from the wrapped log's name and file name, and is closed in close together with the wrapped log.
 * Ordinary log calls write to the wrapped log first and then check isMonitoring. The SQL warning
 * calls do the reverse, feeding each warning in a chain to the monitor before the wrapped log sees
 * them. Lifecycle, verbosity and flush calls go only to the wrapped log.
 */
package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.log.LogService.Verbosity;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.monitor.log.LogMonitorEventFilter;
import blackboard.platform.monitor.log.LogMonitorServiceFactory;
import blackboard.platform.monitor.log.impl.LogMonitorImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Encapsulates support for in-process log monitoring by delegating the actual logging to another
 * implementation and passing each message on to a log monitor while it is monitoring.
 */
public class MonitoringLogger implements FlushableLog
{
  private final FlushableLog _delegate;
  /**
   * One monitor per wrapper, created in the constructor and closed in close.
   */
  private final LogMonitorImpl _monitor;

  /**
   * The delegate must be non-null, since its name and file name are read at once to build the
   * monitor. The monitor accepts regex, thread, user and verbosity filters, and it is passed to
   * MonitorUtil.initMonitor before any message can reach it.
   */
  public MonitoringLogger(FlushableLog delegate)
  {
    _delegate = delegate;
    _monitor = new LogMonitorImpl(_delegate.getLogName(), _delegate.getLogFileName(),
                                  LogMonitorEventFilter.Type.Regex, LogMonitorEventFilter.Type.Thread,
                                  LogMonitorEventFilter.Type.User, LogMonitorEventFilter.Type.Verbosity);
    MonitorUtil.initMonitor(_monitor, LogMonitorServiceFactory.getInstance());
  }

  @Override
  public String getLogFileName()
  {
    return _delegate.getLogFileName();
  }

  @Override
  public String getLogName()
  {
    return _delegate.getLogName();
  }

  @Override
  public Verbosity getVerbosityLevel()
  {
    return _delegate.getVerbosityLevel();
  }

  /**
   * The delegate writes first, then the monitor gets the same message, error and verbosity. No
   * level check is made here, so a message the delegate's verbosity would skip still reaches an
   * active monitor.
   */
  @Override
  public void log(String message, Throwable error, Verbosity verbosity)
  {
    _delegate.log(message, error, verbosity);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, error, verbosity);
    }
  }

  @Override
  public void log(String message, Verbosity verbosity)
  {
    _delegate.log(message, verbosity);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, null, verbosity);
    }
  }

  /**
   * Each level-specific method hands the monitor a fixed Verbosity, AUDIT here. The overloads
   * without an error pass null.
   */
  @Override
  public void logAudit(String message, Throwable error)
  {
    _delegate.logAudit(message, error);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, error, Verbosity.AUDIT);
    }
  }

  @Override
  public void logAudit(String message)
  {
    _delegate.logAudit(message);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, null, Verbosity.AUDIT);
    }
  }

  @Override
  public void logDebug(String message, Throwable error)
  {
    _delegate.logDebug(message, error);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, error, Verbosity.DEBUG);
    }
  }

  @Override
  public void logDebug(String message)
  {
    _delegate.logDebug(message);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, null, Verbosity.DEBUG);
    }
  }

  @Override
  public void logError(String message, Throwable error)
  {
    _delegate.logError(message, error);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, error, Verbosity.ERROR);
    }
  }

  @Override
  public void logError(String message)
  {
    _delegate.logError(message);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, null, Verbosity.ERROR);
    }
  }

  @Override
  public void logFatal(String message, Throwable error)
  {
    _delegate.logFatal(message, error);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, error, Verbosity.FATAL);
    }
  }

  @Override
  public void logFatal(String message)
  {
    _delegate.logFatal(message);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, null, Verbosity.FATAL);
    }
  }

  @Override
  public void logInfo(String message, Throwable error)
  {
    _delegate.logInfo(message, error);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, error, Verbosity.INFORMATION);
    }
  }

  @Override
  public void logInfo(String message)
  {
    _delegate.logInfo(message);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, null, Verbosity.INFORMATION);
    }
  }

  /**
   * Walks the whole chain through getNextWarning and gives each warning to the monitor as a
   * separate WARNING message with the same text, so a chain of three warnings makes three monitor
   * calls. isMonitoring is checked for each warning, so if monitoring stops mid-chain the rest are
   * skipped. A null chain does nothing.
   */
  private void monitorSqlWarnings(String message, SQLWarning errors)
  {
    if (errors != null)
    {
      do
      {
        if (_monitor.isMonitoring())
        {
          _monitor.handleMessage(message, errors, Verbosity.WARNING);
        }
        errors = errors.getNextWarning();
      }
      while (errors != null);
    }
  }

  /**
   * The monitor sees the warnings before the delegate logs them. Being final, subclasses can't
   * reorder this.
   */
  @Override
  public final void logSqlWarnings(String message, SQLWarning errors) throws SQLException
  {
    monitorSqlWarnings(message, errors);
    _delegate.logSqlWarnings(message, errors);
  }

  /**
   * A null result set, or one with no warnings, makes no monitor call. A SQLException from
   * getWarnings propagates out of logSqlWarnings before the delegate is reached.
   */
  private void monitorSqlWarnings(ResultSet results) throws SQLException
  {
    if (results != null)
    {
      SQLWarning warnings = results.getWarnings();
      if (warnings != null)
      {
        monitorSqlWarnings("WARNING from ResultSet", warnings);
      }
    }
  }

  @Override
  public final void logSqlWarnings(ResultSet results) throws SQLException
  {
    monitorSqlWarnings(results);
    _delegate.logSqlWarnings(results);
  }

  private void monitorSqlWarnings(Connection con) throws SQLException
  {
    if (con != null)
    {
      SQLWarning warnings = con.getWarnings();
      if (warnings != null)
      {
        monitorSqlWarnings("WARNING from Connection", warnings);
      }
    }
  }

  @Override
  public final void logSqlWarnings(Connection con) throws SQLException
  {
    monitorSqlWarnings(con);
    _delegate.logSqlWarnings(con);
  }

  /**
   * Checks the connection, then the statement, then the result set, each null-safe, before the
   * delegate logs all three.
   */
  @Override
  public final void logSqlWarnings(Connection con, Statement stmt, ResultSet results) throws SQLException
  {
    monitorSqlWarnings(con);
    monitorSqlWarnings(stmt);
    monitorSqlWarnings(results);
    _delegate.logSqlWarnings(con, stmt, results);
  }

  private void monitorSqlWarnings(Statement stmt) throws SQLException
  {
    if (stmt != null)
    {
      SQLWarning warnings = stmt.getWarnings();
      if (warnings != null)
      {
        monitorSqlWarnings("WARNING from Statement", warnings);
      }
    }
  }

  @Override
  public final void logSqlWarnings(Statement stmt) throws SQLException
  {
    monitorSqlWarnings(stmt);
    _delegate.logSqlWarnings(stmt);
  }

  @Override
  public void logWarning(String message, Throwable error)
  {
    _delegate.logWarning(message, error);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, error, Verbosity.WARNING);
    }
  }

  @Override
  public void logWarning(String message)
  {
    _delegate.logWarning(message);
    if (_monitor.isMonitoring())
    {
      _monitor.handleMessage(message, null, Verbosity.WARNING);
    }
  }

  /**
   * Only the delegate's level changes; this call does not touch the monitor.
   */
  @Override
  public void setVerbosityLevel(Verbosity verbosity)
  {
    _delegate.setVerbosityLevel(verbosity);
  }

  @Override
  public void close()
  {
    // The finally block closes the monitor even when the delegate's close throws.
    try
    {
      _delegate.close();
    }
    finally
    {
      MonitorUtil.closeMonitor(_monitor, LogMonitorServiceFactory.getInstance());
    }
  }

  @Override
  public void flush()
  {
    _delegate.flush();
  }

  @Override
  public boolean isOpen()
  {
    return _delegate.isOpen();
  }

  @Override
  public void open() throws InitializationException
  {
    _delegate.open();
  }

  @Override
  public boolean isDebugEnabled()
  {
    return _delegate.isDebugEnabled();
  }
}
