package blackboard.platform.security.event.log;

import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventHandler;

/**
 * Security Event handler generates log entries for all SecurityEvent objects passed to it.
 * 
 */
public class SecurityEventLogHandler implements SecurityEventHandler
{

  public SecurityEventLogHandler()
  {
  }

  /**
   * Logs the specified SecurityEvent using the logger registered for its type.
   * 
   * @param event
   *          The SecurityEvent to handle
   */
  @Override
  public void handleEvent(SecurityEvent event)
  {
    // This always goes through the singleton manager; if no logger is registered for the event's
    // code, only an error is logged.
    SecurityEventLogManager.Factory.getInstance().logSecurityEvent(event);
  }
}
