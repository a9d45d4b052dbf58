package blackboard.platform.monitor.memory;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

import java.util.List;

/**
 * Service interface for operations relating to memory utilization.
 * 
 * To instantiate a service, use MemoryMonitorServiceFactory.
 * 
 * @see MemoryMonitorServiceFactory
 */
@PublicAPI
public interface MemoryMonitorService extends MonitorService<MemoryMonitor>
{

  /**
   * @return names for memory pool.
   */
  public List<String> getMemoryPoolNames();

  /**
   * @return List of Memory Usage information for all Memory Pools such as Eden, PermGen, etc.
   */
  public List<MemoryPoolInfo> getMemoryPools();

  /**
   * Returns a memory monitor for the specified memory pool name. Retrieve a list of all
   * known pools by calling getMemoryPoolNames.
   * 
   * @param poolName name of the desired memory pool.
   * @return MemoryMonitor instance for the specified pool name.
   * @throws IllegalArgumentException if {@code poolName} is not a known pool name.
   * @see MemoryMonitorService#getMemoryPoolNames()
   */
  public MemoryMonitor getMonitor(String poolName) throws IllegalArgumentException;

}
