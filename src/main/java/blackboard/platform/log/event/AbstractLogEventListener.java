/*
 * Subclasses override onLogEvent as needed; by default no event is reported as captured.
 */
package blackboard.platform.log.event;

public abstract class AbstractLogEventListener implements LogEventListener
{
  // default implementation does nothing
  public boolean onLogEvent(LogEvent event)
  {
    return false;
  }
}
