package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * A monitor of which its service holds exactly one instance.
 */
@PublicAPI
public interface SingletonMonitor<L extends MonitorListener> extends Monitor<L>
{
}
