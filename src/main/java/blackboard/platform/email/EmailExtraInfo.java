/*
 * Bundles extra data sent with job emails: optional body text, a flag telling whether log files
 * are saved in CS, and a holder of a log file and a detailed log file. The two name getters pass
 * each file's name through FileUtil.getSafeFileName with '_', and return an empty string when the
 * holder or that file is null. cleanupLogFiles deletes both files, so read any names or contents
 * first.
 */
package blackboard.platform.email;

import blackboard.platform.log.impl.LogFileHolder;
import blackboard.util.FileUtil;

import java.io.File;

/**
 * This class is used to encapsulate extra information that is sent with job emails.
 */
public class EmailExtraInfo
{
  /**
   * Stays null until setEmailBodyExtra is called; the constructor does not set it.
   */
  private String _emailBodyExtra = null;
  private LogFileHolder _logFileHolder;
  private boolean _areLogFilesSavedInCS;

  public EmailExtraInfo(LogFileHolder logFileHolder, boolean areLogFilesSavedInCS)
  {
    _areLogFilesSavedInCS = areLogFilesSavedInCS;
    _logFileHolder = logFileHolder;
  }

  public boolean areLogFilesSavedInCS()
  {
    return _areLogFilesSavedInCS;
  }

  public String getEmailBodyExtra()
  {
    return _emailBodyExtra;
  }

  public void setEmailBodyExtra(String emailBodyExtra)
  {
    _emailBodyExtra = emailBodyExtra;
  }

  public LogFileHolder getLogFileHolder()
  {
    return _logFileHolder;
  }

  public String getLogFileName()
  {
    String logFileName = "";
    if (_logFileHolder != null)
    {
      // get the name
      File logFile = _logFileHolder.getLogFile();
      if (logFile != null)
      {
        logFileName = FileUtil.getSafeFileName(logFile.getName(), '_');
      }
    }
    return logFileName;
  }
  
  public String getDetailedLogFileName()
  {
    String detailedLogFileName = "";
    if (_logFileHolder != null)
    {
      File detailedLogFile = _logFileHolder.getDetailedLogFile();
      if (detailedLogFile != null)
      {
        detailedLogFileName = FileUtil.getSafeFileName(detailedLogFile.getName(), '_');
      }
    }
    return detailedLogFileName;
  }
  
  public void cleanupLogFiles()
  {
    if (_logFileHolder != null)
    {
      // Each file is checked for null on its own, so a missing log file does not stop deletion of
      // the detailed one.
      File logFile = _logFileHolder.getLogFile();
      if (logFile != null)
      {
        logFile.delete();
      }
      File detailedLogFile = _logFileHolder.getDetailedLogFile();
      if (detailedLogFile != null)
      {
        detailedLogFile.delete();
      }
    }
  }
}
