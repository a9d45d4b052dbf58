package blackboard.platform.monitor.memory;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

/**
 * Notifications of memory usage.
 */
@PublicAPI
public interface MemoryMonitorListener extends MonitorListener
{

  /**
   * Receive events from memory monitors.
   * 
   * @param event
   *          The event including a reference to the originating monitor
   */
  void memoryStatsUpdated(MemoryMonitorEvent event);
}
