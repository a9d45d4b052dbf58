package blackboard.platform.monitor.memory;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;

import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

/**
 * Event class for use by MonitorListener
 */
@PublicAPI
public class MemoryMonitorEvent extends MonitorEvent<MemoryMonitor> implements MemoryPoolInfo
{

  /**
   * Constructor
   * @param monitor The parent monitor
   */
  public MemoryMonitorEvent(MemoryMonitor monitor)
  {
    // The event keeps only a reference to the monitor, so pool name, type and usage are read live
    // from it on each call rather than captured when the event is built.
    super(monitor);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.monitor.memory.MemoryPoolInfo#getMemoryType()
   */
  @Override
  public MemoryType getMemoryType()
  {
    // Delegates to the monitor; two calls on the same event can return different usage if the pool
    // changed in between.
    return getMonitor().getMemoryType();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.monitor.memory.MemoryPoolInfo#getMemoryUsage()
   */
  @Override
  public MemoryUsage getMemoryUsage()
  {
    return getMonitor().getMemoryUsage();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.monitor.memory.MemoryPoolInfo#getPoolName()
   */
  @Override
  public String getPoolName()
  {
    return getMonitor().getPoolName();
  }
}
