package blackboard.platform.log.event;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.SystemLogService;

import java.util.Collection;

public class LogEventListenerFactory
{
  /**
   * Fetched anew on every call, so listeners registered later are picked up when the next event
   * fires.
   */
  static public Collection<LogEventListener> getListeners()
  {
    return ExtensionRegistryFactory.getInstance().<LogEventListener>getExtensions(LogEventListener.EXTENSION_POINT, true);
  }

  /**
   * Helper method for firing events to all listeners.
   *
   * @param event Event to fire to all listeners
   * @return true if at least one listener accepted the event
   */
  static public boolean fireEvent(LogEvent event)
  {
    // The outer finally always clears the thread log, even on the early null return, so pooled
    // threads never keep the system log pinned.
    try
    {
      // Pin the system log to this thread while listeners run; released in finally
      LogServiceFactory.getInstance().setDefaultThreadLog(new SystemLogService());
      
      if (event == null)
      {
        return false;
      }
    
      try
      {
        boolean eventAccepted = false;
        for (LogEventListener listener : getListeners())
        {
          try 
          {
            // The listener is called before the OR so that every listener sees the event even
            // after one has accepted it.
            eventAccepted = listener.onLogEvent(event) || eventAccepted;
          } 
          catch (Exception e)
          {
            // A failing listener is logged and skipped so the rest still run. This goes through
            // the pinned system log.
            LogServiceFactory.getInstance().logError("failed to fire log event", e);
          }
        }
        return eventAccepted;
      } 
      catch (Exception e) 
      {
        // Failures in getting or iterating the listeners count as not accepted, never as an
        // exception.
        return false;
      }
    }
    finally
    {
      LogServiceFactory.getInstance().setDefaultThreadLog(null);
    }
  }

}
