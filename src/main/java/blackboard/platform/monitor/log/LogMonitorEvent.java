package blackboard.platform.monitor.log;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogService;
import blackboard.platform.monitor.MonitorEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Event fired by LogMonitors.
 *
 *
 */
@PublicAPI
public class LogMonitorEvent extends MonitorEvent<LogMonitor> {

  /**
   * Create a LogEvent
   *
   * @param monitor
   * @param message
   * @param verbosity
   */
  public LogMonitorEvent(LogMonitor monitor, String message, LogService.Verbosity verbosity) {
    // Same as the full constructor with no throwable.
    this(monitor, message, null, verbosity);
  }

  /**
   * Create a LogEvent
   *
   * @param monitor
   * @param message
   * @param throwable
   * @param verbosity
   */
  public LogMonitorEvent(LogMonitor monitor, String message, Throwable throwable, LogService.Verbosity verbosity) {
    super(monitor);

    _message = message;
    _throwable = throwable;
    _verbosity = verbosity;
  }

  /**
   * Determine if a filter type is supported by
   * the log monitor.
   *
   * @param type to check for support
   * @return true if the filter type is supported otherwise returns false
   */
  public boolean isFilterSupported(LogMonitorEventFilter.Type type) {
    // Asks the source monitor, so the answer varies by log.
    return getMonitor().getSupportedFilters().contains(type);
  }

  /**
   * @return String message logged.
   */
  public String getMessage() {
    return _message;
  }

  /**
   * @return Throwable logged
   */
  public Throwable getThrowable() {
    return _throwable;
  }

  /**
   * @return Verbosity
   */
  public LogService.Verbosity getVerbosity() {
    return _verbosity;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    // Builds a multi-line text: message, then tab-indented timestamp, user, session and thread,
    // then the stack trace if present.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    try {
      pw.print("LogMonitorEvent: ");
      pw.println(getMessage());
      pw.println("\tTimestamp: " + getTimestamp());
      pw.println("\tUserName: " + getUserName());
      pw.println("\tSession ID: " + getSessionKey());
      pw.println("\tThread ID: " + getThreadId());
      if (getThrowable() != null) {
        getThrowable().printStackTrace(pw);
      }
    } finally {
      // Flush before close so the buffered text reaches the StringWriter before it is read.
      pw.flush();
      pw.close();
    }
    return sw.toString();
  }

  // raw log message
  private final String _message;

  // relevant throwable to log
  private final Throwable _throwable;

  // log verbosity of the event
  private final LogService.Verbosity _verbosity;
}
