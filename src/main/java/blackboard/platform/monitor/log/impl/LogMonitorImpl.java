package blackboard.platform.monitor.log.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.log.LogMonitor;
import blackboard.platform.monitor.log.LogMonitorEvent;
import blackboard.platform.monitor.log.LogMonitorEventFilter;
import blackboard.platform.monitor.log.LogMonitorListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Default implementation of a {@link LogMonitor}.
 * 
 */
public class LogMonitorImpl
extends AbstractMonitor<LogMonitorEvent,LogMonitorListener>
implements LogMonitor
{
  private final Collection<LogMonitorEventFilter.Type> _supportedFilters;
  private final BufferedLogListener _buffer = new BufferedLogListener();

  private String _logName;
  private String _logFilename;

  /**
   * Creates a new {@link LogMonitorImpl} object.
   * 
   * @param logName to set, may not be <code>null</code>
   * @param logFilename to set, may not be <code>null</code>
   * @param supportedFilters to use for this monitor, may not be <code>null</code>
   */
  public LogMonitorImpl(String logName, String logFilename, LogMonitorEventFilter.Type... supportedFilters)
  {
    _logName = logName;
    _logFilename = logFilename;
    // The varargs array is wrapped read-only, so getSupportedFilters callers cannot change it; an
    // empty argument list gives an empty collection.
    _supportedFilters = Collections.unmodifiableCollection(Arrays.asList(supportedFilters));
    // Every monitor feeds its own buffer, so getBuffer holds recent messages without any outside
    // listener.
    addMonitorListener(_buffer);
  }

  /**
   * Retrieves the buffer of log messages from this monitor.
   * 
   * @return buffered log messages for this monitor, may be empty but not <code>null</code>
   */
  public String getBuffer()
  {
    return _buffer.getBuffer().toString();
  }

  @Override
  public String getLogName()
  {
    return _logName;
  }

  @Override
  public String getLogFilename()
  {
    return _logFilename;
  }

  @Override
  public Collection<LogMonitorEventFilter.Type> getSupportedFilters()
  {
    return _supportedFilters;
  }

  /**
   * Triggered when a log event occurs.
   * 
   * @param message to log, may not be <code>null</code>
   * @param t associated with the log message, may be <code>null</code>
   * @param verbosity of the log message, may be <code>null</code>
   */
  public void handleMessage(String message, Throwable t, LogService.Verbosity verbosity)
  {
    // Events are dropped while the monitor is not monitoring, so nothing reaches the buffer then
    // either.
    if(!isMonitoring())
      return;
    getMonitorSupport().fireEvent(new LogMonitorEvent(this, message, t, verbosity));
  }

  @Override
  public void fireEvent(LogMonitorEvent e, LogMonitorListener l)
  {
    // The presence of a throwable alone decides the callback; verbosity plays no part.
    if(e.getThrowable() == null)
      l.messageLogged(e);
    else
      l.errorLogged(e);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Includes the log name in the thread prefix.
   */
  @Override
  public String getThreadPrefix()
  {
    // The log name is appended so threads of different log monitors can be told apart.
    return super.getThreadPrefix() + " (" + _logName + ")";
  }
}
