package blackboard.platform.monitor.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

/**
 * Service for monitoring session starts and ends
 * 
 */
@PublicAPI
public interface SessionMonitorService extends MonitorService<SessionMonitor>
{

  /**
   * Session monitor
   * 
   * @return the session monitor
   */
  SessionMonitor getMonitor();

}
