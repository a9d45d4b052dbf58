/*
 * Mutable holder for a log file and a detailed log file; both start null and the setters store
 * whatever they are given without checks.
 */
package blackboard.platform.log.impl;

import java.io.File;

/**
 * Holds the current log file and detailed log file.
 */
public class LogFileHolder
{
  private File _logFile;
  private File _detailedLogFile;

  public File getLogFile()
  {
    return _logFile;
  }

  public File getDetailedLogFile()
  {
    return _detailedLogFile;
  }

  public void setLogFile(File logFile)
  {
    _logFile = logFile;
  }

  public void setDetailedLogFile(File detailedLogFile)
  {
    _detailedLogFile = detailedLogFile;
  }
}
