package blackboard.platform.monitor.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.SingletonMonitor;

/**
 * Session Monitor
 * 
 */
@PublicAPI
public interface SessionMonitor extends SingletonMonitor<SessionMonitorListener>
{

}
