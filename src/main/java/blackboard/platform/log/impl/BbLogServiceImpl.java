/*
 * Configurable log service that builds named logs from configuration properties and is also a Log
 * itself, forwarding each Log call to the current default log. serviceInit reads each log
 * definition under the service prefix and creates a sink and a queued logger for it. It optionally
 * wraps that logger in a rolling logger and always in a monitoring logger, then stores and opens
 * it by name; the log named by the defaultLog property becomes the default. A per-thread override
 * set through setDefaultThreadLog takes precedence over that default for the calling thread only.
 * serviceShutdown closes the stored logs that are flushable.
 */
package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.util.PropertiesReader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class BbLogServiceImpl implements LogService, Log
{

  // BbConfigurableService
  /////////////////////////////////////////////////////////////
  public void serviceInit(ConfigurationService configService)
      throws InitializationException
  {
    // A new map replaces the old one on every init. Hashtable synchronizes each put and get, which
    // matters because defineNewFileLog can add logs after init.
    _logs = new Hashtable<String, Log>();
    PropertiesReader reader = new PropertiesReader(configService
        .getBbProperties());
    // Each key returned here is treated as a log name: it is put back into the logdef pattern
    // below to fetch that log's own properties.
    PropertiesReader logList = reader.listMatches(getServicePrefix()
        + ".logdef.*.logFile", true);
    Enumeration<?> logDefs = logList.keys();

    while (logDefs.hasMoreElements())
    {
      String nextLogName = (String) logDefs.nextElement();
      PropertiesReader nextLogDef = reader.listMatches(getServicePrefix()
          + ".logdef." + nextLogName + ".*", true);
      // Logs defined in configuration get no locale; only defineNewFileLog can supply one.
      registerLog(nextLogName, nextLogDef, configService, null);
    }

    String defaultLogName = reader.getProperty(getServicePrefix()
        + ".defaultLog");
    _defaultLog = _logs.get(defaultLogName);
    // Init fails when the defaultLog property is missing or names a log that was not defined.
    if (_defaultLog == null)
    {
      throw new InitializationException(
          "Error in services config file. No default log defined for log service.");
    }
  }

  protected String getServicePrefix()
  {
    return "blackboard.service.log.param";
  }

  protected void registerLog(String logName, PropertiesReader logDef,
      ConfigurationService configService, BbLocale locale)
      throws InitializationException
  {
    // sinkClass must name a LogSink class with an accessible no-argument constructor. Any failure,
    // including a missing sinkClass property or a class that is not a LogSink, becomes an
    // InitializationException.
    String sinkClass = logDef.getProperty("sinkClass");
    LogSink sink = null;
    try
    {
      sink = (LogSink) Class.forName(sinkClass).newInstance();
    }
    catch (Exception e)
    {
      throw new InitializationException("Error creating log sink for class: "
          + sinkClass, e);
    }

    // Wrapping order: the queued logger writes to the sink, a rolling wrapper is added unless
    // canLogFileBeRenamed is false (the default is true), and the monitoring wrapper is always the
    // outermost layer.
    QueuedLogger logger = new QueuedLogger(logName, sink, logDef, configService, locale);
    FlushableLog log = logger;
    if(logDef.getBooleanProperty("canLogFileBeRenamed",true))
    {
      log = new RollableLogger(logger);
    }

    log = new MonitoringLogger(log);
    
    // The log is stored before it is opened. A name that is already present is replaced, and
    // getConfiguredLog then returns the new log.
    _logs.put(logName, log);
    log.open();
  }

  public Class<?> getServiceInterface()
  {
    return LogService.class;
  }

  public void serviceShutdown()
  {
    // Every log built by registerLog is a FlushableLog, because the monitoring wrapper is held in
    // a FlushableLog variable; the instanceof check guards any other entries a subclass puts into
    // the map.
    Collection<Log> s = _logs.values();
    for (Log next : s)
    {
      if (next instanceof FlushableLog)
      {
        ((FlushableLog)next).close();
      }
    }
  }

  // LogService
  /////////////////////////////////////////////////////////
  public void setDefaultLog(Log defaultLog)
  {
    // Affects only threads without an override; a thread with a pinned log keeps using its pinned
    // log.
    _defaultLog = defaultLog;
  }

  public void setDefaultThreadLog(Log defaultLog)
  {
    // Null removes the calling thread's entry so it falls back to the shared default; other
    // threads are unaffected.
    if (null == defaultLog)
    {
      _threadLog.remove();
    }
    else
    {
      _threadLog.set(defaultLog);
    }
  }

  public Log getDefaultLog()
  {
    Log threadOverride = _threadLog.get();
    if (null == threadOverride)
    {
      return _defaultLog;
    }
    return threadOverride;
  }

  /**
   * Returns null for an unknown name.
   */
  public Log getConfiguredLog(String logName)
  {
    return _logs.get(logName);
  }

  public void defineNewFileLog(String logName, String logFilePath,
      LogService.Verbosity verbosity, boolean copyToConsole)
      throws BbServiceException
  {
    // Passes a null locale, the same as a configured log gets.
    defineNewFileLog(logName, logFilePath, verbosity, null, copyToConsole);
  }

  public void defineNewFileLog(String logName, String logFilePath,
      LogService.Verbosity verbosity, BbLocale locale, boolean copyToConsole)
      throws BbServiceException
  {
    // canLogFileBeRenamed defaults to true, so the new log gets the rolling wrapper.
    defineNewFileLog(logName, logFilePath, verbosity, locale, copyToConsole, true);
  }

  public void defineNewFileLog(String logName, String logFilePath,
          LogService.Verbosity verbosity, BbLocale locale, boolean copyToConsole, boolean canLogFileBeRenamed)
          throws BbServiceException
  {
    // Builds the same property set a configured logdef entry would have, always with the file sink
    // class, and then registers the log through the shared registerLog path.
    PropertiesReader logDef = new PropertiesReader();
    logDef.setProperty("logFile", logFilePath);
    logDef.setProperty("verbosity", verbosity.toExternalString());
    logDef.setProperty("copyToConsole", (copyToConsole ? "true" : "false"));
    logDef.setProperty("sinkClass", FileLogSinkImpl.class.getName());
    logDef.setProperty("canLogFileBeRenamed", (canLogFileBeRenamed ? "true" : "false"));

    try
    {
      // Uses the global configuration service, not the one passed to serviceInit.
      registerLog(logName, logDef, ConfigurationServiceFactory.getInstance(), locale);
    }
    catch (InitializationException ex)
    {
      throw new BbServiceException(ex);
    }
  }

  // Log
  /////////////////////////////////////////////////////////

  public String getLogName()
  {
    return getDefaultLog().getLogName();
  }

  public String getLogFileName()
  {
    return getDefaultLog().getLogFileName();
  }

  public void setVerbosityLevel(LogService.Verbosity verbosity)
  {
    getDefaultLog().setVerbosityLevel(verbosity);
  }

  public LogService.Verbosity getVerbosityLevel()
  {
    return getDefaultLog().getVerbosityLevel();
  }

  public void log(String message, LogService.Verbosity verbosity)
  {
    // Every Log method here goes through getDefaultLog, so a thread override redirects all of them
    // for that thread.
    getDefaultLog().log(message, verbosity);
  }

  public void log(String message, Throwable error, LogService.Verbosity verbosity)
  {
    getDefaultLog().log(message, error, verbosity);
  }

  public void logFatal(String message)
  {
    getDefaultLog().logFatal(message);
  }

  public void logFatal(String message, Throwable error)
  {
    getDefaultLog().logFatal(message, error);
  }

  public void logAudit(String message)
  {
    getDefaultLog().logAudit(message);
  }

  public void logAudit(String message, Throwable error)
  {
    getDefaultLog().logAudit(message, error);
  }

  public void logError(String message)
  {
    getDefaultLog().logError(message);
  }

  public void logError(String message, Throwable error)
  {
    getDefaultLog().logError(message, error);
  }

  public void logWarning(String message)
  {
    getDefaultLog().logWarning(message);
  }

  public void logWarning(String message, Throwable error)
  {
    getDefaultLog().logWarning(message, error);
  }

  public void logInfo(String message)
  {
    getDefaultLog().logInfo(message);
  }

  public void logInfo(String message, Throwable error)
  {
    getDefaultLog().logInfo(message, error);
  }

  public void logDebug(String message)
  {
    getDefaultLog().logDebug(message);
  }

  public void logDebug(String message, Throwable error)
  {
    getDefaultLog().logDebug(message, error);
  }

  public void logSqlWarnings(String message, SQLWarning errors)
      throws SQLException
  {
    getDefaultLog().logSqlWarnings(message, errors);
  }

  public void logSqlWarnings(ResultSet results) throws SQLException
  {
    getDefaultLog().logSqlWarnings(results);
  }

  public void logSqlWarnings(Connection con) throws SQLException
  {
    getDefaultLog().logSqlWarnings(con);
  }

  public void logSqlWarnings(Connection con, Statement stmt, ResultSet results)
      throws SQLException
  {
    getDefaultLog().logSqlWarnings(con, stmt, results);
  }

  public void logSqlWarnings(Statement stmt) throws SQLException
  {
    getDefaultLog().logSqlWarnings(stmt);
  }

  /**
   * Name-to-log map filled by registerLog; it is protected so subclasses can reach it.
   */
  protected Map<String, Log> _logs;
  private Log _defaultLog;
  /**
   * Per-thread override that getDefaultLog checks first. It stays in place on that thread until it
   * is cleared with a null argument.
   */
  private final ThreadLocal<Log> _threadLog = new ThreadLocal<Log>();

  @Override
  public boolean isDebugEnabled()
  {
    // Answers for the log currently in effect on this thread.
    return getDefaultLog().isDebugEnabled();
  }
}
