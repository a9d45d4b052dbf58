/*
 * Fires memory update events on a timer. init stores the shared memory service, and each execute
 * makes one pass through executeImmediate. That pass walks every pool name the service reports and
 * fires a MemoryMonitorEvent on the pool's monitor when it is monitoring.
 */
package blackboard.platform.monitor.memory.impl;

import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.monitor.memory.MemoryMonitorEvent;
import blackboard.platform.monitor.memory.MemoryMonitorService;
import blackboard.platform.monitor.memory.MemoryMonitorServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

import java.util.List;

/**
 * Timer task that fires an update event for each memory pool.
 * 
 * Notifies listeners when the monitor is monitoring.
 * 
 * @see MemoryMonitorListener
 */
public class MemoryMonitorUpdateTask extends SingletonTimerTask
{
  /**
   * Constructor
   */
  public MemoryMonitorUpdateTask()
  {
    super(LOCK_ID);
  }

  @Override
  public void init(TaskDescriptor td)
  {
    // Superclass setup comes first; execute reads the stored service, so it relies on init having
    // run.
    super.init(td);
    _memoryMonitorService = MemoryMonitorServiceFactory.getInstance();
  }

  @Override
  public void execute() throws Exception
  {
    executeImmediate(_memoryMonitorService);
  }

  /**
   * Executes the MemoryMonitorUpdateTask immediately.
   */
  public static void executeImmediate(MemoryMonitorService memoryMonitorService)
  {
    List<String> poolNames = memoryMonitorService.getMemoryPoolNames();
    for (String poolName : poolNames)
    {
      // The cast requires the service to hand back MemoryMonitorImpl objects for its own pool
      // names.
      MemoryMonitorImpl monitor = (MemoryMonitorImpl) memoryMonitorService.getMonitor(poolName);
      if (monitor.isMonitoring())
      {
        // The event keeps only the monitor, and its getters read through it, so listeners see pool
        // values at the moment they ask, not at the moment of firing.
        monitor.getMonitorSupport().fireEvent(new MemoryMonitorEvent(monitor));
      }
    }
  }

  private static final String LOCK_ID = "bb.monitor.memory";
  private MemoryMonitorService _memoryMonitorService;
}
