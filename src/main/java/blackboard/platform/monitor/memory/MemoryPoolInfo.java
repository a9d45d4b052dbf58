package blackboard.platform.monitor.memory;

import blackboard.platform.api.PublicAPI;

import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

/**
 * Interface for classes that provide access to memory pool status information
 * via the java.lang.management API. Useful for factoring out repetitive accessor
 * methods.
 */
@PublicAPI
public interface MemoryPoolInfo
{

  /**
   * @return name for memory pool.
   */
  public String getPoolName();
  
  /**
   * @return MemoryType
   */
  public MemoryType getMemoryType();
  
  /**
   * @return MemoryUsage.
   */
  public MemoryUsage getMemoryUsage();
}
