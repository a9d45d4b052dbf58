package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

import java.util.EventListener;

/**
 * Marker interface of all listeners registered with a {@link Monitor}.
 */
@PublicAPI
public interface MonitorListener extends EventListener
{
}
