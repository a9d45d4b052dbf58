package blackboard.platform.events;

/**
 * Marker interface for all event handlers.
 */
public interface EventHandler
{
}
