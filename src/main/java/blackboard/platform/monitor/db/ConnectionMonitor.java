package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.Monitor;

/**
 * Implements a connection monitor
 */
@PublicAPI
public interface ConnectionMonitor
  extends Monitor<ConnectionMonitorListener>, DatabaseInfo
{
}
