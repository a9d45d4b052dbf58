/*
 * Looks up the log monitors registered with this service by their log names. Both methods walk
 * getRegisteredMonitors() in the order it returns them. getMonitor returns the first monitor whose
 * log name equals the argument, and throws when none does.
 */
package blackboard.platform.monitor.log.impl;

import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.log.LogMonitor;
import blackboard.platform.monitor.log.LogMonitorService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the log monitors that loggers and appenders register.
 */
public class LogMonitorServiceImpl extends AbstractMonitorService<LogMonitor> implements LogMonitorService
{
  public List<String> getSupportedLogNames()
  {
    List<String> names = new ArrayList<String>();
    // The names come out in the same order as the registered monitors, so position i in this list
    // matches monitor i.
    for (LogMonitor monitor : getRegisteredMonitors())
    {
      names.add(monitor.getLogName());
    }
    return names;
  }

  public LogMonitor getMonitor(String logName) throws IllegalArgumentException
  {
    for (LogMonitor monitor : getRegisteredMonitors())
    {
      if (monitor.getLogName().equals(logName))
      {
        return monitor;
      }
    }
    // Reached when no registered monitor carries the name, including when no monitors are
    // registered at all.
    throw new IllegalArgumentException("No log monitor named: " + logName);
  }
}
