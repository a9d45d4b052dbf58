package blackboard.platform.log.event;

import blackboard.platform.log.impl.LogEntry;

import java.io.File;
import java.util.Date;

/**
 * A log event carrying a log entry and the log file it belongs to.
 */
public class LogSinkEvent implements LogEvent
{
  private final File _logFile;
  private final LogEntry _entry;

  public LogSinkEvent(File logFile, LogEntry entry)
  {
    _logFile = logFile;
    _entry = entry;
  }

  public File getLogFile()
  {
    return _logFile;
  }

  public LogEntry getEntry()
  {
    return _entry;
  }

  public Date getTime()
  {
    // A new Date is built from the entry timestamp on each call, so callers cannot change the
    // entry's time.
    return new Date(getEntry().getTimestamp());
  }
}
