package blackboard.platform.security.event;

import blackboard.platform.events.SimpleEventManager;

/**
 * Strategy for how Security Events will be fired
 *
 */
public class SecurityEventStrategy implements SimpleEventManager.EventStrategy<SecurityEventHandler>
{
  /**
   * The event to pass to the handler
   */
  private SecurityEvent _event;
  
  /**
   * Creates the SecurityEventStrategy
   * @param event the event to pass to the handler
   */
  public SecurityEventStrategy(SecurityEvent event)
  {
    _event = event;
  }
  
  /**
   * Fire an event
   */
  @Override
  public void fireEvent(SecurityEventHandler listener)
  {
    // Every listener receives the same shared event instance, so a change made by one handler is
    // visible to those called after it.
    listener.handleEvent(_event);
  }
}
