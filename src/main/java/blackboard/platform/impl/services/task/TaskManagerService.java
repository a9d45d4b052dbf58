package blackboard.platform.impl.services.task;

import blackboard.base.InitializationException;
import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.AdminSystemRegistryEntryDbLoader;
import blackboard.platform.BbServiceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;
import blackboard.platform.monitor.task.impl.TaskMonitorImpl;
import blackboard.platform.service.ServiceManager;
import blackboard.platform.service.ServiceNotifications;
import blackboard.util.CalendarUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Trace;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * This class is responsible for the setup and management of scheduled Timer
 * Tasks. This includes the ones named in the configured task file and any task
 * registered at runtime.
 *
 *
 */
public class TaskManagerService implements CorePlatformService, SingletonService, ServiceNotifications
{

  // Config file property which is the primary way tasks dynamically configure their schedule
  private static final String SYSTEM_REGISTERED_DELAY = "db.registered.delay";
  private static final String SYSTEM_REGISTERED_PERIOD = "db.registered.period";
  // Config file property which is the secondary way tasks dynamically configure their schedule
  private static final String XML_REGISTERED_DELAY = "xml.registered.delay";
  private static final String XML_REGISTERED_PERIOD = "xml.registered.period";

  //KEEP THIS CONCURRENT! will come unstuck quickly.
  private static Map<String, Timer> _timerByKey;
  //for keeping track of the last time a task was started and completed
  private static Map<String, Calendar> _lastStartedByKey;
  private static Map<String, Calendar> _lastCompletedByKey;
  //how long the TaskManagerService has been running
  private static Calendar _serviceStarted;

  //Keeps track of all of the TimerTasks which have been registered
  private Map<String, TaskWrapper> _taskTable;

  private volatile boolean _systemReadyToRunTasks;
  private List<DeferredTask> _deferredTasks;



  @SuppressWarnings("deprecation")
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    _systemReadyToRunTasks = false;
    _taskTable = new Hashtable<String, TaskWrapper>();

    // All three tracking maps are static and rebuilt here, so a second serviceInit discards the
    // timers, start times and completion times recorded by the previous one.
    _timerByKey = new ConcurrentHashMap<String, Timer>(16, 0.9f, 1);
    _lastStartedByKey = new ConcurrentHashMap<String, Calendar>(16, 0.9f, 1);
    _lastCompletedByKey = new ConcurrentHashMap<String, Calendar>(16, 0.9f, 1);
    _serviceStarted = Calendar.getInstance();
    // _deferredTasks is only touched under this monitor elsewhere, so it is assigned under the
    // same lock for visibility to threads that later call scheduleTask or learnStartupComplete.
    synchronized (this)
    {
      _deferredTasks = new ArrayList<>();
    }

    // The second argument asks for the configured task file; an unreadable or malformed file
    // surfaces from parseConfigFile before any task is registered.
    File taskConfig = config.getConfiguredFile("blackboard.service.taskmanager.param.config", true);
    List<TaskDescriptor> tasks = TaskDescriptor.parseConfigFile(taskConfig);

    try
    {
      // Tasks are registered in file order and the first TaskException aborts the rest, turning
      // service startup into an InitializationException.
      registerTimerTasks(tasks);
    }
    catch (TaskException exc)
    {
      throw new InitializationException("Failed to initialize TaskManagerService.", exc);
    }
    // Logging runs only after every task registered, so a failed startup never logs a partial
    // configuration.
    logCurrentConfiguration(tasks);
  }

  private void logCurrentConfiguration(List<TaskDescriptor> tasks)
  {
    ServiceManager serviceMgr = ServiceManager.Factory.getInstance();
    // Without verbose logging nothing is built, so the per-task property listing costs nothing on
    // normal startups.
    if (!serviceMgr.isVerboseLoggingEnabled())
    {
      return;
    }
    final List<String> configRows = new ArrayList<>();
    for (TaskDescriptor task : tasks)
    {
      final List<String> rows = new ArrayList<>();
      for (Map.Entry<?, ?> entry : task.getTaskProperties().entrySet())
      {
        rows.add(entry.getKey() + "=" + entry.getValue());
      }
      configRows.add(task.getClassName() + " = {" + StringUtil.join(rows, ", ") + "}");
    }
    // Rows are sorted so the logged listing is stable regardless of file order or property
    // iteration order.
    Collections.sort(configRows);
    serviceMgr.logConfiguration("TaskManagerService: Registered tasks", configRows);
  }


  private void registerTimerTasks(List<TaskDescriptor> taskList) throws TaskException
  {
    for(final TaskDescriptor task: taskList)
    {
      registerTask(task);
    }
  }

  /**
   * Registers a Timer Task with the Timer Service. Task descriptor must contain
   * all necessary properties to schedule the service.
   *
   * @param t
   *          information from which the task will be initialized and scheduled
   *
   * @exception TaskException
   *              if the task cannot be initialized
   */
  public synchronized void registerTask(TaskDescriptor t) throws TaskException
  {
    // do not reinitialize tasks
    if (_taskTable.containsKey(t.getKey()))
    {
      // A duplicate key is ignored rather than rejected, so the first registration's schedule and
      // instance stay in effect.
      LogServiceFactory.getInstance().logWarning("An instance of " + t.getKey() + " has already been registered.");
      return;
    }

    try
    {
      // get the properties from the detail object and apply them to the timer task from the instance
      // first go to the admin service for the scheduling information
      Properties props = t.getTaskProperties();

      // check for task overrides from admin registry first
      if (props.containsKey(SYSTEM_REGISTERED_DELAY) || props.containsKey(SYSTEM_REGISTERED_PERIOD))
      {
        // Database registry entries win over the XML properties; when either db.registered key is
        // present the xml.registered keys are never read.
        reviewDbScheduleProperties(t);
      }
      // check for overrides from the XML definition
      else if (props.containsKey(XML_REGISTERED_DELAY) || props.containsKey(XML_REGISTERED_PERIOD))
      {
        reviewXmlScheduleProperties(t);
      }

      TimerTask timerTask = t.getTimerTask();
      if (timerTask instanceof BbTimerTask)
      {
        BbTimerTask bTimerTask = (BbTimerTask)timerTask;
        if (!bTimerTask.isInitialized())
        {
          // The initialized flag keeps a TimerTask instance that is registered under a second
          // descriptor from being initialized twice.
          bTimerTask.init(t);
          bTimerTask.setInitialized(true);
        }
      }

      // Backend process tasks are only run on the backend processor.
      if (!BackendProcessUtil.isBackendProcessor() && BackendProcessUtil.isBackendProcess(timerTask.getClass()))
      {
        // A backend task on a non-backend node is initialized but never scheduled or added to
        // _taskTable, so it cannot be found, run or unregistered here and a later registration
        // with the same key is accepted.
        return;
      }

      TimerTaskProxy task = new TimerTaskProxy(timerTask, t);

      // schedule the task
      scheduleTask(t, task);

      // add the task to this service so we can keep track of it here
      _taskTable.put(t.getKey(), new TaskWrapper(t, task));

    }
    catch(Exception exc)
    {
      // Any failure, including persistence errors from the registry lookup and parse errors in the
      // schedule values, is reported as a TaskException and leaves the task unregistered.
      throw new TaskException(exc);
    }
  }

  /**
   * Load the necessary properties for a TaskDescriptor from the system registry's entry table.
   *
   * @param td
   * @throws PersistenceException
   */
  private void reviewDbScheduleProperties(TaskDescriptor td) throws PersistenceException
  {
    DatabaseContainer container = DatabaseContainer.getNamedInstance(BbDatabase.getAdminInstanceName());
    BbPersistenceManager dbPm;
    try
    {
      dbPm = BbPersistenceManager.getInstance(container);
    }
    catch (InitializationException ie)
    {
      throw new PersistenceException("Failed to retrieve PersistenceManager", ie);
    }

    AdminSystemRegistryEntryDbLoader loader = (AdminSystemRegistryEntryDbLoader)dbPm
        .getLoader("AdminSystemRegistryEntryDbLoader");
    Properties props = td.getTaskProperties();

    // get period in milliseconds
    if (props.containsKey(SYSTEM_REGISTERED_PERIOD))
    {
      String value = props.getProperty(SYSTEM_REGISTERED_PERIOD);
      // The property holds a registry key, not the schedule itself; the schedule is the value
      // stored under that key.
      AdminSystemRegistryEntry entry = loader.loadByKey(value);
      value = entry.getValue();
      if (StringUtil.isEmpty(value))
      {
        td.setPeriod(null);
      }
      else
      {
        // value is given in hours. Convert to milliseconds
        td.setPeriod(Long.parseLong(value) * 60L * 60L * 1000L);
      }
    }

    // get delay in milliseconds
    if (props.containsKey(SYSTEM_REGISTERED_DELAY))
    {
      String value = props.getProperty(SYSTEM_REGISTERED_DELAY);
      AdminSystemRegistryEntry entry = loader.loadByKey(value);
      value = entry.getValue();
      if (StringUtil.isEmpty(value))
      {
        td.setDelay(null);
      }
      else
      {
        // Value is given in time format. Convert to a calendar date
        Calendar now = Calendar.getInstance();
        // The registry value is a clock time such as "2:30"; only hour and minute come from it,
        // and the date is set to today below.
        Calendar cal = CalendarUtil.stringToCalendar(value, "H:mm");
        cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        // add days before or after scheduled time
        Integer days = (td.getPeriod() == null) ? 0 : (int)(td.getPeriod().longValue() / 1000L / 60L / 60L / 24L);
        cal.add(Calendar.DAY_OF_YEAR, days.intValue());
        // Setting the calendar makes actuallyScheduleTask use a first-run date instead of a
        // millisecond delay.
        td.setCalendar(cal);
      }
    }
  }

  /**
   * Load the necessary properties for a TaskDescriptor from the properties configuration file.
   *
   * @param td
   */
  private void reviewXmlScheduleProperties(TaskDescriptor td)
  {
    Properties props = td.getTaskProperties();

    // get period in milliseconds
    if (props.containsKey(XML_REGISTERED_PERIOD))
    {
      String value = props.getProperty(XML_REGISTERED_PERIOD);
      if ((value == null) || (value.length() == 0))
      {
        td.setPeriod(null);
      }
      else
      {
        // value is given in hours. Convert to milliseconds
        td.setPeriod(Long.parseLong(value) * 60L * 60L * 1000L);
      }
    }

    // get delay in milliseconds
    if (props.containsKey(XML_REGISTERED_DELAY))
    {
      String value = props.getProperty(XML_REGISTERED_DELAY);
      if ((value == null) || (value.length() == 0))
      {
        td.setDelay(null);
      }
      else
      {
        // Value is given in time format. Convert to a calendar date
        Calendar now = Calendar.getInstance();
        Calendar cal = CalendarUtil.stringToCalendar(value, "H:mm");
        cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        // add days before or after scheduled time
        Integer days = (td.getPeriod() == null) ? 0 : (int)(td.getPeriod().longValue() / 1000L / 60L / 60L / 24L);
        cal.add(Calendar.DAY_OF_YEAR, days.intValue());
        td.setCalendar(cal);
      }
    }
  }

  /**
   * Decides how the <code>TaskDescriptor</code> should be scheduled. Tasks with a negative period are not scheduled.
   * Tasks scheduled before startup is complete are deferred until {@link #learnStartupComplete()}.
   *
   * @param td
   * @param task
   */
  private void scheduleTask(TaskDescriptor td, TimerTask task)
  {
    // if period is less than zero there is no reason to schedule this task
    if ((td.getPeriod() != null) && (td.getPeriod().longValue() < 0))
    {
      return;
    }

    // Update task descriptor's calendar value first
    if (td.isRandomInitialization())
    {
      // The random start time is chosen before deferral, so a deferred task keeps the time picked
      // at registration.
      updateRandomCalendarTaskDescriptor(td);
    }

    boolean deferred = false;
    // Double-checked against the volatile flag: the lock is taken only before startup completes,
    // and the recheck inside it keeps a task from being added after learnStartupComplete has
    // drained the list.
    if (!_systemReadyToRunTasks)
    {
      synchronized (this)
      {
        if (!_systemReadyToRunTasks)
        {
          _deferredTasks.add(new DeferredTask(td, task));
          deferred = true;
        }
      }
    }

    if (!deferred)
    {
      actuallyScheduleTask(td, task);
    }
  }

  private void actuallyScheduleTask(TaskDescriptor td, TimerTask task)
  {
    // Each task key gets its own Timer thread, so a slow task cannot delay another task's runs.
    Timer timer = getTimerByKey(td.getKey());

    // if a calendar and no period then the task will only be run once
    if ((td.getCalendar() != null) && (td.getPeriod() == null))
    {
      timer.schedule(task, td.getCalendar().getTime());
    }
    // task should run once at a specific time and repeat every x hours
    else if ((td.getCalendar() != null) && (td.getPeriod() != null))
    {
      if(td.isFixedDelay()) {
        // With fixed delay each run is timed from the previous run's actual start, so late runs
        // push later ones back; fixed rate instead fires extra runs to catch up.
        timer.schedule(task, td.getCalendar().getTime(), td.getPeriod().longValue());
      } else {
        timer.scheduleAtFixedRate(task, td.getCalendar().getTime(), td.getPeriod().longValue());
      }
    }
    // task should run once after a delay
    else if (td.getPeriod() == null)
    {
      // With no calendar the delay must be set, otherwise unboxing it here throws.
      timer.schedule(task, td.getDelay().longValue());
    }
    // task should repeat after a delay
    else
    {
      if(td.isFixedDelay())
      {
        timer.schedule(task, td.getDelay().longValue(), td.getPeriod().longValue());
      }
      else
      {
        timer.scheduleAtFixedRate(task, td.getDelay().longValue(), td.getPeriod().longValue());
      }
      
    }
  }

  private void updateRandomCalendarTaskDescriptor(TaskDescriptor td)
  {
    // Repeats the caller's check so the method is harmless if called for a task without random
    // initialization.
    if (!td.isRandomInitialization())
    {
      return;
    }

    Calendar calMin = Calendar.getInstance();
    Calendar calMax = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    try
    {
      Calendar chk = Calendar.getInstance();
      // Both range ends are read as HH:mm and copied onto today's date; a missing or malformed
      // property leaves the task's calendar unchanged and only logs the error.
      chk.setTime(sdf.parse(td.getTaskProperties().getProperty("time.range.start")));
      calMin.set(Calendar.HOUR_OF_DAY, chk.get(Calendar.HOUR_OF_DAY));
      calMin.set(Calendar.MINUTE, chk.get(Calendar.MINUTE));
      chk = Calendar.getInstance();
      chk.setTime(sdf.parse(td.getTaskProperties().getProperty("time.range.end")));
      calMax.set(Calendar.HOUR_OF_DAY, chk.get(Calendar.HOUR_OF_DAY));
      calMax.set(Calendar.MINUTE, chk.get(Calendar.MINUTE));
    }
    catch (Exception exc) // failed to parse time
    {
      LogServiceFactory.getInstance().logError("Could not schedule:" + td.getClassName(), exc);
      return;
    }

    // assign new date to task description
    td.setCalendar(CalendarUtil.getRandomDateInRange(calMin, calMax));
  }

  /**
   * Returns the timer associated with this key. New instances are created if not already in the table. Timers are
   * marked as daemon threads so they won't keep the JVM alive. On shutdown the Timers are canceled.
   *
   * @param key
   *          key to identify task
   */
  private Timer getTimerByKey(String key)
  {
    Timer timer = _timerByKey.get(key);

    // The get-then-put is not atomic; registerTask holding the service lock is what keeps two
    // timers from being created for one key.
    if (timer == null)
    {
      // Daemon threads named after the key, so a running timer never keeps the JVM from exiting.
      timer = new Timer("bb-tasks: " + key, true);
      _timerByKey.put(key, timer);
    }

    return timer;
  }

  /**
   * Interface provided by the TaskManagerService. Each instance has an identifier that is the same as the service it
   * delivers (singleton).
   *
   * @return interface
   */
  public Class<?> getServiceInterface()
  {

    return TaskManagerService.class;
  }

  /**
   * Stop all timers when shutting down the TaskManagerService.
   */
  public void serviceShutdown()
  {
    for(final Timer timer: _timerByKey.values())
    {
      timer.cancel();
    }

    // The monitor is shared by all proxies and closed once after every timer has been cancelled.
    MonitorUtil.closeMonitor(TimerTaskProxy.getMonitor(), TaskMonitorServiceFactory.getInstance());
  }

  /**
   * Fetch the time that the specified task was last started.
   *
   * @param key
   *          task key
   * @return time started or null if never started
   */
  public Calendar getLastStartedByKey(String key)
  {
    return _lastStartedByKey.get(key);
  }

  /**
   * Fetch the time that the specified TimerTask was last completed.
   *
   * @param key
   *          task key
   * @return time completed or null if never completed
   */
  public Calendar getLastCompletedByKey(String key)
  {
    return _lastCompletedByKey.get(key);
  }

  /**
   * Returns the approximate time the TaskManagerService was started.
   *
   * @return time the service was started
   */
  public Calendar getServiceStarted()
  {
    return _serviceStarted;
  }

  /**
   * Returns the list of registered tasks. These tasks could be disabled or not currently running but they are in the
   * list.
   *
   * @return List of all registered tasks
   */
  public Collection<TaskDescriptor> getRegisteredTasks()
  {

    List<TaskDescriptor> result = new ArrayList<TaskDescriptor>();

    for(final TaskWrapper wrapper: _taskTable.values())
    {
      result.add(wrapper.getDescriptor());
    }

    // A snapshot copy, so later registrations and removals do not change the returned collection.
    return Collections.unmodifiableCollection(result);
  }

  /**
   * Returns the TaskDescriptor associated with the named task
   *
   * @param taskKey
   *          Key of the task
   * @return The TaskDescriptor associated with the task or null if one could not be found
   */
  public TaskDescriptor getTaskDescriptor(String taskKey)
  {
    return findTaskDescriptor(taskKey);
  }

  /**
   * Run the selected task. This method will block the calling thread.
   *
   * @param taskName
   *          task to run
   */
  public void runTaskSynchronously(String taskName)
  {
    TaskDescriptor task = findTaskDescriptor(taskName);
    if (null == task)
    {
      return;
    }

    try
    {
      Long period = task.getPeriod();
      Long delay = task.getDelay();
      TimerTask oldTimerTask = task.getTimerTask();
      try
      {
        // Period and delay are zeroed and restored in finally so the descriptor keeps its schedule
        // even if the run throws.
        task.setPeriod(Long.valueOf(0));
        task.setDelay(Long.valueOf(0));
        task.setTimerTask(null);
        TimerTask runTask = new TimerTaskProxy(task.getTimerTask(), task);
        runTask.run();
      }
      finally
      {
        task.setPeriod(period);
        task.setDelay(delay);
        task.setTimerTask(oldTimerTask);
      }
    }
    catch(TaskException e)
    {
      LogServiceFactory.getInstance().logError("Task execution failed", e);
    }
  }

  /**
   * Run the selected task in a separate thread independent of the calling thread. This method will not wait for the
   * task to exit.
   *
   * @param taskName
   *          task to run
   * @return boolean indicating if task was run or not.
   */
  public boolean forceRunTask(String taskName)
  {
    TaskDescriptor task = findTaskDescriptor(taskName);
    if (null == task)
    {
      return false;
    }

    try
    {
      // Runs the task on a fresh thread outside TimerTaskProxy, so start and completion times and
      // the monitor are not updated.
      new Thread(task.getTimerTask(), "TaskDescriptor for " + taskName).start();
      return true;
    }
    catch(TaskException e)
    {
      LogServiceFactory.getInstance().logError("Task execution failed", e);
      return false;
    }
  }

  private TaskDescriptor findTaskDescriptor(String taskName)
  {
    TaskWrapper wrapper = this._taskTable.get(taskName);
    if (null == wrapper)
    {
      return null;
    }

    return wrapper.getDescriptor();
  }

  /**
   * Removes the specified task from the timer schedule.
   *
   * @param taskName
   *          Name of the task to unregister
   */
  public void unRegisterTask(String taskName)
  {
    TaskWrapper wrapper = this._taskTable.get(taskName);
    // not in list to unregister
    if (null == wrapper)
    {
      return;
    }

    try
    {
      // cancel task
      wrapper.getProxy().cancel();
      // Both the proxy and the wrapped task are cancelled, since the wrapped task may also be
      // scheduled on its own elsewhere.
      wrapper.getDescriptor().getTimerTask().cancel();

      // cancel timer
      String timerKey = wrapper.getDescriptor().getKey();
      Timer timer = _timerByKey.get(timerKey);
      if (timer != null)
      {
        // this will purge any other tasks associated
        // with this timer but that should
        // not happen because the key should be unique
        timer.cancel();
        // The timer is removed as well as cancelled because a cancelled Timer accepts no new
        // tasks; a later registration under this key gets a fresh one.
        _timerByKey.remove(timerKey);
      }

      // remove from loaded tasks
      _taskTable.remove(taskName);
      // Deferred entries exist only before startup completes; after that the list is empty, so the
      // scan is skipped.
      if (!_systemReadyToRunTasks)
      {
        synchronized (this)
        {
          DeferredTask toRemove = null;
          for(final DeferredTask dt: _deferredTasks)
          {
            // The last matching entry is removed; registerTask's duplicate check means there is at
            // most one.
            if (dt.td.getKey().equals(taskName))
            {
              toRemove = dt;
            }
          }

          if (toRemove != null)
          {
            _deferredTasks.remove(toRemove);
          }
        }
      }

    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Failure encountered canceling task", e);
    }

  }

  /**
   * Contains a TimerTask and its TaskDescriptor running within a Timer. Implements startup/shutdown functionality such
   * as capturing time started/completed.
   *
   */
  private static class TimerTaskProxy extends TimerTask
  {
    private final TimerTask _task;
    private final TaskDescriptor _td;

    @Override
    @Trace(dispatcher=true)
    public void run()
    {
      BbServiceManager.State serviceState = BbServiceManager.getState();
      // Shutdown check happens before recording a start time, so skipped runs never appear as
      // started or completed.
      if (serviceState == BbServiceManager.State.STOPPING || serviceState == BbServiceManager.State.PRE_STOPPING)
      {
        if (serviceState == BbServiceManager.State.PRE_STOPPING)
        {
          LogServiceFactory.getInstance().logInfo("Not running task " + _td.getKey() + " because we are shutting down");
        }
        return;
      }

      NewRelic.setTransactionName("Job", "bb-task: " + _td.getKey());

      long startTime = System.currentTimeMillis();

      try
      {
        if (_td.getDbPriority() != null)
        {
          LogServiceFactory.getInstance().logInfo("Running task [" + _td.getKey() + "] at priority: " + _td.getDbPriority().toString());
          // The DB priority applies to this thread only and is cleared in the inner finally, so it
          // cannot leak into the timer thread's next task.
          ConnectionManager.getDefaultInstance().setThreadPriority(_td.getDbPriority());
        }
        try
        {
          if (_td.getKey() != null)
          {
            _lastStartedByKey.put(_td.getKey(), Calendar.getInstance());
            _monitor.handleSystemTaskStarted(_td.getKey());
            _task.run();
          }
        }
        finally
        {
          if (_td.getDbPriority() != null)
          {
            LogServiceFactory.getInstance().logInfo("Resetting query priority for task [" + _td.getKey() + "]");
            ConnectionManager.getDefaultInstance().clearDatabasePriority();
          }
          // The context is purged after every run so state set by one task does not carry into the
          // next run on the same timer thread.
          ContextManagerFactory.getInstance().purgeContext();
        }
      }
      catch(Throwable t)
      {
        LogServiceFactory.getInstance().logError("Task failed", t);
        // Do not swallow thread death
        ExceptionUtil.checkForThreadDeath(t);
      }
      finally
      {
        if (_td.getKey() != null)
        {
          // Completion is recorded even when the task threw, so a failed run still counts as
          // completed.
          _lastCompletedByKey.put(_td.getKey(), Calendar.getInstance());
          _monitor.handleSystemTaskCompleted(_td.getKey(), startTime);
        }
      }
    }

    public static TaskMonitorImpl getMonitor()
    {
      return _monitor;
    }

    // monitor task execution
    private static TaskMonitorImpl _monitor = null;

    // Constructor
    private TimerTaskProxy(TimerTask task, TaskDescriptor td)
    {
      _task = task;
      _td = td;
      // The shared monitor is created lazily by the first proxy; every later proxy reuses it.
      if (null == _monitor)
      {
        _monitor = new TaskMonitorImpl();
      }
    }
  }

  /**
   * Couples a TaskDescriptor with its TimerTaskProxy.
   *
   */
  private static class TaskWrapper
  {

    private final TaskDescriptor _descriptor;

    private final TimerTaskProxy _proxy;

    public TaskWrapper(TaskDescriptor descriptor, TimerTaskProxy proxy)
    {
      _descriptor = descriptor;
      _proxy = proxy;
    }

    public TaskDescriptor getDescriptor()
    {
      return _descriptor;
    }

    public TimerTaskProxy getProxy()
    {
      return _proxy;
    }
  }


  /**
   * A task held back until startup is complete, with its TaskDescriptor and TimerTask instance.
   *
   */
  private static class DeferredTask
  {
    DeferredTask(TaskDescriptor d, TimerTask t)
    {
      this.td = d;
      this.task = t;
    }

    TaskDescriptor td;
    TimerTask task;
  };

  /*
   * Services are told when they can actually get to work.
   */
  public void learnStartupComplete()
  {
    // The flag is set before draining, so any scheduleTask that sees it true schedules directly
    // and the list is never appended to again.
    _systemReadyToRunTasks = true;

    // Schedule the tasks that were deferred until startup was complete.
    synchronized (this)
    {
      for (DeferredTask dt : _deferredTasks)
      {
        actuallyScheduleTask(dt.td, dt.task);
      }
      _deferredTasks.clear();
    }
  }


  @VisibleForTesting
  synchronized int getDeferredTaskCount()
  {
    return _deferredTasks.size();
  }

}
