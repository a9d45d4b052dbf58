/*
 * Wires the persisting listeners to the platform monitors, controlled by two configuration
 * properties. serviceInit must run first: it reads the enabled flag and the throttle and creates
 * one listener of each kind. serviceStartup then attaches them to the session, connection, task,
 * memory, cache and thread monitors, and serviceShutdown detaches them again, flushing each
 * monitor's queued events. Both of these later steps do nothing unless the enabled flag was true.
 * One listener instance is shared by all monitors of its kind, so the database and memory
 * listeners each keep the throttle times for every database or pool in a single map.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorListener;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorListener;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorListener;
import blackboard.platform.monitor.db.ConnectionMonitorService;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;
import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.memory.MemoryMonitor;
import blackboard.platform.monitor.memory.MemoryMonitorListener;
import blackboard.platform.monitor.memory.MemoryMonitorService;
import blackboard.platform.monitor.memory.MemoryMonitorServiceFactory;
import blackboard.platform.monitor.service.MonitorPersistService;
import blackboard.platform.monitor.session.SessionMonitorListener;
import blackboard.platform.monitor.session.SessionMonitorServiceFactory;
import blackboard.platform.monitor.task.LongRunningTaskListener;
import blackboard.platform.monitor.task.TaskMonitorListener;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;
import blackboard.platform.monitor.thread.ThreadDeadlockListener;
import blackboard.platform.monitor.thread.ThreadMonitorServiceFactory;

public class MonitorPersistServiceImpl implements MonitorPersistService
{
  /**
   * Property names read through getBbProperty in serviceInit.
   */
  private static final String PARAM_ENABLED = "blackboard.service.monitorpersist.param.enabled";
  private static final String PARAM_THROTTLE = "blackboard.service.monitorpersist.param.throttle";
  
  /**
   * Passed to the session and thread deadlock listeners; a throttle of 0 lets every event through
   * their time check.
   */
  private static final long NO_THROTTLE = 0L;
  /**
   * Created in serviceInit and kept here so that serviceShutdown removes the same instances that
   * startup attached.
   */
  private ConnectionMonitorListener _connectionListener;
  private TaskMonitorListener _taskListener;
  private ThreadDeadlockListener _threadDeadlockListener;
  private LongRunningTaskListener _longRunningTaskListener;
  private MemoryMonitorListener _memoryListener;
  private SessionMonitorListener _sessionListener;
  private CacheMonitorListener _cacheListener;
  
  private boolean _serviceEnabled = false;

  public MonitorPersistServiceImpl()
  {
	  _serviceEnabled = false;
  }
  
	public void serviceInit(ConfigurationService config)
	{
		// Boolean.valueOf yields true only for the text true in any letter case, so a missing
		// property gives false and turns startup and shutdown into no-ops.
		_serviceEnabled = Boolean.valueOf(config.getBbProperty(PARAM_ENABLED)).booleanValue();
		
		// Long.parseLong throws NumberFormatException for a missing or non-numeric value, so init
		// fails before any listener is made. The value is in milliseconds and is compared against
		// clock differences in each listener.
		long throttle = Long.parseLong(config.getBbProperty(PARAM_THROTTLE));
		// Listeners are built even when the service is disabled; only attaching them depends on
		// the flag.
		_connectionListener = new MonitorPersistDbConnListener(throttle);
		_taskListener = new MonitorPersistSystemTaskListener(throttle);
    _memoryListener = new MonitorPersistMemoryListener(throttle);
    _longRunningTaskListener = new MonitorPersistLongRunningTaskListener(throttle);
    _sessionListener = new MonitorPersistSessionListener(NO_THROTTLE);
    _cacheListener = new MonitorPersistCacheStatusListener(throttle);
    _threadDeadlockListener = new MonitorPersistThreadDeadlockListener(NO_THROTTLE);
  	}

	public void serviceShutdown()
	{
		// The listeners attached at startup are taken off again, so nothing is saved once the
		// service has stopped; the figures queued before are saved first, while the database is up.
		if(_serviceEnabled)
		{
      detach(SessionMonitorServiceFactory.getInstance().getMonitor(), _sessionListener);
      ConnectionMonitorService connections = ConnectionMonitorServiceFactory.getInstance();
      // The database names are read again here, and each monitor found is detached with a flush.
      for(String databaseName : connections.getDatabaseNames())
      {
        detach(connections.getMonitor(databaseName), _connectionListener);
      }
      detach(TaskMonitorServiceFactory.getInstance().getMonitor(), _taskListener);
      detach(TaskMonitorServiceFactory.getInstance().getMonitor(), _longRunningTaskListener);
      MemoryMonitorService memory = MemoryMonitorServiceFactory.getInstance();
      for(String memName : memory.getMemoryPoolNames())
      {
        detach(memory.getMonitor(memName), _memoryListener);
      }
      CacheMonitorService caches = CacheMonitorServiceFactory.getInstance();
      for(String cacheName : caches.getCacheNames())
      {
        detach(caches.getMonitor(cacheName), _cacheListener);
      }
      detach(ThreadMonitorServiceFactory.getInstance().getMonitor(), _threadDeadlockListener);
		}
	}

	/**
	 * Take the listener off the monitor and wait for the events queued before, which still carry it.
	 */
	private static <L extends MonitorListener> void detach(Monitor<L> monitor, L listener)
	{
		// Every monitor passed here must be an AbstractMonitor, or the cast that follows throws
		// ClassCastException after the listener has already been removed.
		monitor.removeMonitorListener(listener);
		((AbstractMonitor<?, ?>) monitor).getMonitorSupport().flush();
	}

	public void serviceStartup()
	{
		if(_serviceEnabled)
		{
      // These start methods add the listeners built in serviceInit, so init must have run before
      // startup.
      startSessionListener();
			startDbListener();
			startTaskListener();
      startMemoryListener();
      startCacheListener();
      startThreadDeadlockListener();
      
		}
	}

	public Class<?> getServiceInterface() { return blackboard.platform.monitor.service.MonitorPersistService.class; }

  private void startCacheListener()
  {
    CacheMonitorService cms = CacheMonitorServiceFactory.getInstance();
    
    // One shared listener is added to each cache monitor named at startup; names that appear later
    // are not attached here.
    for(String cacheName : cms.getCacheNames())
    {
      CacheMonitor cacheMonitor = cms.getMonitor(cacheName);
      cacheMonitor.addMonitorListener(_cacheListener);
    }
  }  
  
  private void startMemoryListener()
  {
    MemoryMonitorService mms = MemoryMonitorServiceFactory.getInstance();
    
    for(String memName : mms.getMemoryPoolNames())
    {
      MemoryMonitor memMonitor = mms.getMonitor(memName);
      memMonitor.addMonitorListener(_memoryListener);
    }
  }
  
  private void startDbListener()
  {
    ConnectionMonitorService cms = ConnectionMonitorServiceFactory.getInstance();
    
    for(String databaseName : cms.getDatabaseNames())
    {
      ConnectionMonitor connectionMonitor = cms.getMonitor(databaseName);
      connectionMonitor.addMonitorListener(_connectionListener);
    }
  }
  
  private void startTaskListener()
  {
    // The task monitor gets two listeners, one for system tasks and one for long-running tasks,
    // and both write to mon_task.
    TaskMonitorServiceFactory.getInstance().getMonitor().addMonitorListener(_taskListener);
    TaskMonitorServiceFactory.getInstance().getMonitor().addMonitorListener(_longRunningTaskListener);
  }
  
  private void startThreadDeadlockListener()
  {
    ThreadMonitorServiceFactory.getInstance().getMonitor().addMonitorListener(_threadDeadlockListener);
  }
  
  private void startSessionListener()
  {
    SessionMonitorServiceFactory.getInstance().getMonitor().addMonitorListener(_sessionListener);
  }
	
}
