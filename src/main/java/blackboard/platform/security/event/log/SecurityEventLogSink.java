package blackboard.platform.security.event.log;

import blackboard.base.InitializationException;
import blackboard.platform.log.impl.FileLogSinkImpl;
import blackboard.platform.log.impl.LogEntry;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventConfig;

/** Writes security events data to the security event log file. */
public class SecurityEventLogSink extends FileLogSinkImpl
{
  /** Adds additional check for only writing security event entries to this log. */
  @Override
  protected void write(LogEntry entry)
  {
    // This sink only accepts SecurityEventLogEntry instances; other entries are dropped silently.
    if (entry instanceof SecurityEventLogEntry)
    {
      SecurityEventLogEntry secEvent = (SecurityEventLogEntry) entry;
      if (secEvent != null)
      {
        SecurityEvent evt = secEvent.getEvent();
        // Entries are also dropped when the event is null or SecurityEventConfig turns off logging
        // for the event's type.
        if (evt != null && SecurityEventConfig.logEvent(evt.getEventType()))
        {
          super.write(entry);
        }
      }
    }
  }

  @Override
  public void initialize() throws InitializationException
  {
    super.initialize();
    // call to force the underlying thread to remain a daemon thread
    _thread.setDaemon(true);
  }
}
