package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

/**
 * Connection monitor listener
 */
@PublicAPI
public interface ConnectionMonitorListener
  extends MonitorListener
{
}
