/*
 * Forwards java.util.logging records to a log monitor named "Java Server", translating each
 * record's Level into a LogService.Verbosity. The constructor registers the monitor, publish hands
 * matching records to it while monitoring is on, and close unregisters it.
 */
package blackboard.platform.monitor.log.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.monitor.log.LogMonitorEventFilter;
import blackboard.platform.monitor.log.LogMonitorServiceFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Wrapper converting log messages into {@link LogService.Verbosity} and passing
 * them to a {@link LogMonitor}.
 * 
 */
public class MonitoringHandler
extends Handler
{
  private static final Map<Level,LogService.Verbosity> VERBOSITY_MAP = new HashMap<Level,LogService.Verbosity>(10);

  /**
   * Created during instance initialization, so it already exists when the constructor body
   * registers it.
   */
  private final LogMonitorImpl _monitor = new LogMonitorImpl("Java Server", "Java Server", LogMonitorEventFilter.Type.Regex);

  static
  {
    VERBOSITY_MAP.put(Level.WARNING, LogService.Verbosity.WARNING);
    VERBOSITY_MAP.put(Level.CONFIG, LogService.Verbosity.INFORMATION);
    VERBOSITY_MAP.put(Level.ALL, LogService.Verbosity.AUDIT);
    VERBOSITY_MAP.put(Level.FINE, LogService.Verbosity.DEBUG);
    VERBOSITY_MAP.put(Level.FINER, LogService.Verbosity.DEBUG);
    VERBOSITY_MAP.put(Level.FINEST, LogService.Verbosity.DEBUG);
    VERBOSITY_MAP.put(Level.INFO, LogService.Verbosity.INFORMATION);
    VERBOSITY_MAP.put(Level.SEVERE, LogService.Verbosity.ERROR);
  }

  public MonitoringHandler()
  {
    super();
    MonitorUtil.initMonitor(_monitor, LogMonitorServiceFactory.getInstance());
  }

  @Override
  public void close()
  throws SecurityException
  {
    MonitorUtil.closeMonitor(_monitor, LogMonitorServiceFactory.getInstance());
  }

  @Override
  public void flush()
  {
    //do nothing
  }

  @Override
  public void publish(LogRecord record)
  {
    // Checked first so no verbosity lookup happens while nothing is monitoring.
    if(!_monitor.isMonitoring())
      return;
    // Levels absent from the map, such as OFF, give null and the record is dropped; the raw
    // message is passed, so any parameters are not substituted into it.
    LogService.Verbosity v = getVerbosity(record);
    if(v != null)
      _monitor.handleMessage(record.getMessage(), record.getThrown(), v);
  }

  private LogService.Verbosity getVerbosity(LogRecord record)
  {
    return VERBOSITY_MAP.get(record.getLevel());
  }
}
