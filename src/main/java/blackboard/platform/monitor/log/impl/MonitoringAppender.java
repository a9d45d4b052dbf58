package blackboard.platform.monitor.log.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.monitor.log.LogMonitorEventFilter;
import blackboard.platform.monitor.log.LogMonitorServiceFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Passes log4j events to a log monitor.
 * 
 */
public class MonitoringAppender
extends AppenderSkeleton
{
  private static final Map<Integer,LogService.Verbosity> VERBOSITY_MAP = new HashMap<Integer,LogService.Verbosity>(10);

  private LogMonitorImpl _monitor;
  private String _name;
  private String _filename;

  static
  {
    // Keys are log4j integer levels; ALL and TRACE both map to AUDIT, and levels not listed give
    // null.
    VERBOSITY_MAP.put(Level.WARN.toInt(), LogService.Verbosity.WARNING);
    VERBOSITY_MAP.put(Level.INFO.toInt(), LogService.Verbosity.INFORMATION);
    VERBOSITY_MAP.put(Level.ALL.toInt(), LogService.Verbosity.AUDIT);
    VERBOSITY_MAP.put(Level.DEBUG.toInt(), LogService.Verbosity.DEBUG);
    VERBOSITY_MAP.put(Level.ERROR.toInt(), LogService.Verbosity.ERROR);
    VERBOSITY_MAP.put(Level.FATAL.toInt(), LogService.Verbosity.FATAL);
    VERBOSITY_MAP.put(Level.TRACE.toInt(), LogService.Verbosity.AUDIT);
  }

  public MonitoringAppender()
  {
    super();
    // TRACE threshold lets every level through to append.
    setThreshold(Level.TRACE);
  }

  /**
   * Sets the name for the monitor to create.
   * 
   * @param name to set
   */
  public void setMonitorName(String name)
  {
    _name = name;
  }

  /**
   * Sets the filename for the monitor to create.
   * 
   * @param filename to set
   */
  public void setFilename(String filename)
  {
    _filename = filename;
  }

  @Override
  public void activateOptions()
  {
    super.activateOptions();
    // The monitor is built once, from the name and filename set before activation; later
    // activations reuse it.
    if(_monitor == null)
    {
      _monitor = new LogMonitorImpl(_name, _filename, LogMonitorEventFilter.Type.Regex);
      MonitorUtil.initMonitor(_monitor, LogMonitorServiceFactory.getInstance());
    }
  }

  @Override
  protected void append(LoggingEvent event)
  {
    // Events before activation, after a null event, or while not monitoring are ignored.
    if(_monitor == null || event == null || !_monitor.isMonitoring())
      return;
    // String.valueOf turns a null message into "null" rather than failing.
    String message = String.valueOf(event.getMessage());
    Throwable throwable = event.getThrowableInformation() == null ? null : event.getThrowableInformation().getThrowable();
    LogService.Verbosity verbosity = getVerbosity(event);
    _monitor.handleMessage(message, throwable, verbosity);
  }

  /**
   * Retrieves the {@link LogService.Verbosity} for a log4j event.
   * 
   * @param event to get verbosity for, may not be <code>null</code>
   * @return verbosity for the event, may be <code>null</code>
   */
  private LogService.Verbosity getVerbosity(LoggingEvent event)
  {
    // May return null for a level missing from the map; handleMessage accepts a null verbosity.
    return VERBOSITY_MAP.get(event.getLevel().toInt());
  }

  @Override
  public void close()
  {
    if(_monitor != null)
      MonitorUtil.closeMonitor(_monitor, LogMonitorServiceFactory.getInstance());
  }

  @Override
  public boolean requiresLayout()
  {
    return true;
  }
}
