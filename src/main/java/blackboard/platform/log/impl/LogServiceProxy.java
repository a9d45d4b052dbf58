/*
 * Forwards every LogService call to the service chosen by getLogService: the configured service
 * from LogServiceFactory once BbServiceManager reports it initialized, otherwise a shared
 * SystemLogService. The lookup is lazy, and once a configured service is found it is cached for
 * the rest of the proxy's life. Until then each call checks again, so the same caller can reach
 * the system log on one call and the configured service on the next. No state set through the
 * proxy is stored here or copied from one service to the other.
 */
package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A LogService proxy to the LogServiceFactory, for clients that may be
 * instantiated before the Blackboard services are.  The configured
 * LogService is looked up once one of its methods is called; until it
 * is initialized, calls go to the system log service.
 */
public class LogServiceProxy implements LogService
{
  /**
   * Static, so every proxy instance falls back to the same system log object.
   */
  private static final LogService SYSTEM_LOG = new SystemLogService();
  /**
   * Stays null until the configured service is initialized; it is neither volatile nor guarded, so
   * threads calling at the same moment may each do the lookup.
   */
  private LogService _delegate;

  private LogService getLogService()
  {
    // if service not found, we return the system out log service.
    if (_delegate == null && BbServiceManager.isServiceInitialized(LogService.class.getName())) _delegate = LogServiceFactory
        .getInstance();
      
    return _delegate == null ? SYSTEM_LOG : _delegate;
  }

  public void defineNewFileLog(String logName, String logFilePath, Verbosity verbosity, BbLocale locale,
      boolean copyToConsole) throws BbServiceException
  {
    // Each overload passes its arguments unchanged, and any BbServiceException from the chosen
    // service reaches the caller.
    getLogService().defineNewFileLog(logName, logFilePath, verbosity, locale, copyToConsole);
  }

  public void defineNewFileLog(String logName, String logFilePath, Verbosity verbosity, boolean copyToConsole)
      throws BbServiceException
  {
    getLogService().defineNewFileLog(logName, logFilePath, verbosity, copyToConsole);
  }

  public void defineNewFileLog(String logName, String logFilePath, Verbosity verbosity, BbLocale locale,
      boolean copyToConsole, boolean canLogFileBeRenamed) throws BbServiceException
  {
    getLogService().defineNewFileLog(logName, logFilePath, verbosity, locale, copyToConsole, canLogFileBeRenamed);
  }

  public Log getConfiguredLog(String logName)
  {
    return getLogService().getConfiguredLog(logName);
  }

  public Log getDefaultLog()
  {
    return getLogService().getDefaultLog();
  }

  public String getLogFileName()
  {
    return getLogService().getLogFileName();
  }

  public String getLogName()
  {
    return getLogService().getLogName();
  }

  public Class<?> getServiceInterface()
  {
    // The answer comes from whichever service is active at call time, which before initialization
    // is the system log.
    return getLogService().getServiceInterface();
  }

  public Verbosity getVerbosityLevel()
  {
    return getLogService().getVerbosityLevel();
  }

  public void log(String message, Throwable error, Verbosity verbosity)
  {
    getLogService().log(message, error, verbosity);
  }

  public void log(String message, Verbosity verbosity)
  {
    getLogService().log(message, verbosity);
  }

  public void logDebug(String message, Throwable error)
  {
    getLogService().logDebug(message, error);
  }

  public void logDebug(String message)
  {
    getLogService().logDebug(message);
  }

  public void logError(String message, Throwable error)
  {
    getLogService().logError(message, error);
  }

  public void logError(String message)
  {
    getLogService().logError(message);
  }

  public void logFatal(String message, Throwable error)
  {
    getLogService().logFatal(message, error);
  }

  public void logFatal(String message)
  {
    getLogService().logFatal(message);
  }

  public void logAudit(String message, Throwable error)
  {
    getLogService().logAudit(message, error);
  }

  public void logAudit(String message)
  {
    getLogService().logAudit(message);
  }

  public void logInfo(String message, Throwable error)
  {
    getLogService().logInfo(message, error);
  }

  public void logInfo(String message)
  {
    getLogService().logInfo(message);
  }

  public void logSqlWarnings(Connection con, Statement stmt, ResultSet results) throws SQLException
  {
    // SQLException from the chosen service is passed through unchanged.
    getLogService().logSqlWarnings(con, stmt, results);
  }

  public void logSqlWarnings(Connection con) throws SQLException
  {
    getLogService().logSqlWarnings(con);
  }

  public void logSqlWarnings(ResultSet results) throws SQLException
  {
    getLogService().logSqlWarnings(results);
  }

  public void logSqlWarnings(Statement stmt) throws SQLException
  {
    getLogService().logSqlWarnings(stmt);
  }

  public void logSqlWarnings(String message, SQLWarning errors) throws SQLException
  {
    getLogService().logSqlWarnings(message, errors);
  }

  public void logWarning(String message, Throwable error)
  {
    getLogService().logWarning(message, error);
  }

  public void logWarning(String message)
  {
    getLogService().logWarning(message);
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
    // Before the configured service is initialized this reaches the system log service, not the
    // configured one.
    getLogService().serviceInit(config);
  }

  public void serviceShutdown() throws BbServiceException
  {
    // Once a delegate is cached it is never cleared, so calls after shutdown still go to the
    // service that was shut down.
    getLogService().serviceShutdown();
  }

  public void serviceStartup() throws BbServiceException
  {
    getLogService().serviceStartup();
  }

  public void setDefaultLog(Log defaultLog)
  {
    // A default log set before initialization applies only to the system log and is not carried
    // over when the configured service takes over.
    getLogService().setDefaultLog(defaultLog);
  }
  
  public void setDefaultThreadLog(Log defaultLog)
  {
    getLogService().setDefaultThreadLog(defaultLog);    
  }

  public void setVerbosityLevel(Verbosity verbosity)
  {
    // Like the default log, a level set before initialization stays with the system log.
    getLogService().setVerbosityLevel(verbosity);
  }
  
  public boolean isDebugEnabled()
  {
    return getLogService().isDebugEnabled();
  }

}
