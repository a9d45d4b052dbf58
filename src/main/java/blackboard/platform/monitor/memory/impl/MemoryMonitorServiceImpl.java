/*
 * Builds one monitor for each memory pool the JVM lists when this service is created, and
 * registers each one. The monitors then serve three lookups: a list of pool names, a list of pool
 * infos, and a search by name. Each monitor doubles as its pool's MemoryPoolInfo, which is why the
 * registered monitors can be copied straight into that list.
 */
package blackboard.platform.monitor.memory.impl;

import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.memory.MemoryMonitor;
import blackboard.platform.monitor.memory.MemoryMonitorService;
import blackboard.platform.monitor.memory.MemoryPoolInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one {@link MemoryMonitorImpl} per memory pool of the JVM.
 */
public class MemoryMonitorServiceImpl extends AbstractMonitorService<MemoryMonitor> implements MemoryMonitorService
{
  public MemoryMonitorServiceImpl()
  {
    // The pool list is read only here, so a pool the JVM reports later never gets a monitor.
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
    {
      addMonitor(new MemoryMonitorImpl(pool));
    }
  }

  public List<String> getMemoryPoolNames()
  {
    List<String> names = new ArrayList<String>();
    for (MemoryMonitor monitor : getRegisteredMonitors())
    {
      names.add(monitor.getPoolName());
    }
    return names;
  }

  public List<MemoryPoolInfo> getMemoryPools()
  {
    // The copy is a new list on each call, so adding or removing entries in it leaves the
    // registered monitors unchanged.
    return new ArrayList<MemoryPoolInfo>(getRegisteredMonitors());
  }

  public MemoryMonitor getMonitor(String poolName) throws IllegalArgumentException
  {
    for (MemoryMonitor monitor : getRegisteredMonitors())
    {
      // The first monitor whose pool name equals the argument wins.
      if (monitor.getPoolName().equals(poolName))
      {
        return monitor;
      }
    }
    // Reached when no registered pool has the name. Callers that take the name from
    // getMemoryPoolNames() always find a match.
    throw new IllegalArgumentException("No memory pool named: " + poolName);
  }
}
