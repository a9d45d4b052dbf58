/*
 * Formats log monitor events as text lines and writes them to a buffered writer when one is set;
 * with no writer the events are dropped. Which events arrive is decided by accepts, which is
 * backed by a filter set up in the constructor.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.log.LogMonitorEvent;
import blackboard.platform.monitor.log.LogMonitorListener;
import blackboard.platform.monitor.log.impl.SimpleLogMonitorEventFilter;

import java.io.BufferedWriter;

public class MonitorPersistLogListener implements LogMonitorListener
{
  /**
   * Every write and the close are guarded on this being non-null.
   */
  private final BufferedWriter _out;
  private final SimpleLogMonitorEventFilter _filter;
  
  public MonitorPersistLogListener()
  {
    _filter = new SimpleLogMonitorEventFilter();
    // The filter is given the pattern [a-z]* and information verbosity, and accepts defers to it.
    _filter.setRegex("[a-z]*");
    _filter.setVerbosity(LogService.Verbosity.INFORMATION);
    
    _out = null;
  }

  public void errorLogged(LogMonitorEvent event)
  {
    try
    {
      if(null != _out)
      {
        // Each record starts on a new line: LOG_ERR, then the timestamp, log name and message
        // separated by bars, then only the throwable's top stack frame.
        _out.write("\nLOG_ERR | " + event.getTimestamp());
        _out.write(" | " + event.getMonitor().getLogName());
        _out.write(" | " + event.getMessage());
        // An event without a throwable or with an empty stack trace throws here; the catch logs it
        // at debug level, and the parts already written stay in the writer.
        _out.write(" / " + event.getThrowable().getStackTrace()[0].toString());
      }
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Error getting log info", e);
    }
  }

  public void messageLogged(LogMonitorEvent event)
  {
    try
    {
      if(null != _out)
      {
        // Same layout as errorLogged, with the tag LOG_NFO and no stack frame.
        _out.write("\nLOG_NFO | " + event.getTimestamp());
        _out.write(" | " + event.getMonitor().getLogName());
        _out.write(" | " + event.getMessage());
      }
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Error getting log info", e);
    }
  }

  public void close()
  {
    try
    {
      if(null != _out)
        _out.close();
    }
    catch(Exception x)
    {
      LogServiceFactory.getInstance().logDebug("Error closing handle", x);
    }
  }

  /**
   * Delegates to the filter configured in the constructor.
   */
  public boolean accepts(LogMonitorEvent e)
  {
    return _filter.accepts(e);
  }
  
  public String getLoggedMessage()
  {
    return "";
  }
}
