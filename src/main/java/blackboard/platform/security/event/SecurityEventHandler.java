package blackboard.platform.security.event;

import blackboard.platform.events.EventHandler;

/**
 * Defines the interface for handling SecurityEvents
 * @see blackboard.platform.security.event.SecurityEvent
 *
 */
public interface SecurityEventHandler extends EventHandler
{
  /**
   * Called once for each fired event by every handler registered at the extension point.
   */
  public void handleEvent(SecurityEvent event);
}
