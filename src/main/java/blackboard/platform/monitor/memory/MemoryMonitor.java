package blackboard.platform.monitor.memory;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.Monitor;

/**
 * Service interface for retrieving update information for a single named pool of
 * heap or non-heap memory.
 * 
 * @see MemoryMonitorService
 */
@PublicAPI
public interface MemoryMonitor extends Monitor<MemoryMonitorListener>, MemoryPoolInfo
{
}
