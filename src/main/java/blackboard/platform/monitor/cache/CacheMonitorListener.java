package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

/**
 * Marker of the listeners of a {@link CacheMonitor}.
 */
@PublicAPI
public interface CacheMonitorListener extends MonitorListener
{
}
