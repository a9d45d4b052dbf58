package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * A listener that is notified only of the events it accepts.
 */
@PublicAPI
public interface MonitorEventFilter<E extends MonitorEvent<?>> extends MonitorListener
{
  /**
   * Returning false skips the event for this listener only.
   */
  public boolean accepts(E event);
}
