/*
 * Hands out a single MemoryMonitorServiceImpl, built once when the class is initialized; every
 * getInstance call returns that same object.
 */
package blackboard.platform.monitor.memory;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.memory.impl.MemoryMonitorServiceImpl;

/**
 * Factory for MemoryMonitorService instances.
 *
 */
@PublicAPI
public class MemoryMonitorServiceFactory
{
  private static final MemoryMonitorService INSTANCE = new MemoryMonitorServiceImpl();

  public static final MemoryMonitorService getInstance()
  {
    return INSTANCE;
  }
}
