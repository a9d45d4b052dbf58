/*
 * Provides a log service that writes through a console-printing SystemLogger and cannot configure
 * extra logs. getConfiguredLog returns null for any name, and each defineNewFileLog overload
 * throws BbServiceException.
 */
package blackboard.platform.log.impl;

import blackboard.platform.BbServiceException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;

public class SystemLogService extends BaseLogService
{

  public SystemLogService()
  {
    super(new SystemLogger());
  }

  public Log getConfiguredLog(String logName)
  {
    // Every log name gives null here, so callers get no separate named log from this service.
    return null;
  }

  public void defineNewFileLog(String logName, String logFilePath, LogService.Verbosity verbosity, boolean copyToConsole) throws BbServiceException
  {
    // This throws whatever the arguments are, so no file log can be created through this service.
    throw new BbServiceException("System log service does not support defining new logs.");
  }

  public void defineNewFileLog(String logName, String logFilePath, LogService.Verbosity verbosity, BbLocale locale, boolean copyToConsole) throws BbServiceException
  {
    throw new BbServiceException("System log service does not support defining new logs.");
  }

  public void defineNewFileLog(String logName, String logFilePath, LogService.Verbosity verbosity, BbLocale locale, boolean copyToConsole, boolean canLogFileBeRenamed) throws BbServiceException
  {
    throw new BbServiceException("System log service does not support defining new logs.");
  }
}
