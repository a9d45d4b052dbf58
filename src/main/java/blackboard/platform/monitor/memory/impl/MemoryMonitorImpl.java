/*
 * Wraps one MemoryPoolMXBean and passes its type, usage and name straight through from the bean,
 * with no caching. Each call to getMemoryUsage therefore returns the pool's usage as the bean
 * reports it at that moment. Events go unchanged to each listener's memoryStatsUpdated.
 */
package blackboard.platform.monitor.memory.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.memory.MemoryMonitor;
import blackboard.platform.monitor.memory.MemoryMonitorEvent;
import blackboard.platform.monitor.memory.MemoryMonitorListener;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

/**
 * Monitor of one memory pool of the JVM; {@link MemoryMonitorUpdateTask} fires its events.
 */
public class MemoryMonitorImpl extends AbstractMonitor<MemoryMonitorEvent, MemoryMonitorListener> implements MemoryMonitor
{
  /**
   * Set once in the constructor. Every getter reads from it.
   */
  private final MemoryPoolMXBean _pool;

  public MemoryMonitorImpl(MemoryPoolMXBean pool)
  {
    _pool = pool;
  }

  public MemoryType getMemoryType()
  {
    return _pool.getType();
  }

  public MemoryUsage getMemoryUsage()
  {
    return _pool.getUsage();
  }

  public String getPoolName()
  {
    return _pool.getName();
  }

  /**
   * Dispatch does not look at the event's content, so every listener receives every event.
   */
  public void fireEvent(MemoryMonitorEvent e, MemoryMonitorListener l)
  {
    l.memoryStatsUpdated(e);
  }

  @Override
  public String getThreadPrefix()
  {
    // Appends the pool name to the inherited prefix. For a pool named "Metaspace" the result is
    // the inherited prefix followed by " (Metaspace)".
    return super.getThreadPrefix() + " (" + getPoolName() + ")";
  }
}
