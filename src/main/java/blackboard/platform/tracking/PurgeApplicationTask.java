package blackboard.platform.tracking;

import blackboard.base.InitializationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.BbTimerTask;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tracking.util.PurgeAccumulatorUtil;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SingletonManager;
import blackboard.util.singleton.SingletonOperation;

import java.util.List;
import java.util.Properties;

/**
 * A task application for purging the tracking data from the activity accumulator that are older than
 * the <CODE>days_to_keep</CODE> specified in the tracking task configuration file.
 */
@BackendProcess

public class PurgeApplicationTask extends BbTimerTask implements SingletonOperation
{
  public static final String LOCK_ID = "bb.stats.purging";

  /** Property name for days to keep. */
  private static final String DAYS_TO_KEEP = "days_to_keep";
  private static final String PURGE_TARGET = "target";
  private static final String DEFAULT_TARGET_VALUE = "live";
  
  /** Amount of days worth of data to keep. */
  private int _daysToKeep;
  // The default is 'live' if not passed.
  private String _purgeTarget = null;

  /** Delay interval that task is invoked. */
  private int _delayInterval;
  
  /**
   * Constructs the purge task.
   */
  public PurgeApplicationTask()
  {
     // Settings stay unset until init is called with a TaskDescriptor.
     super();
  }

  /**
   * Get lock id.
   *
   * @return String
   *            the lock id.
   */
  public String getLockId()
  {
    return LOCK_ID;
  }

  /**
   * Initializes the purge task.
   *
   * @param td TaskDescriptor containing task properties.
   */
  public void init(TaskDescriptor td)
  {
    Properties taskProps = td.getTaskProperties();

    // Initialize the days to keep setting.
    _daysToKeep = Integer.parseInt(taskProps.getProperty(DAYS_TO_KEEP, "3"));
    
    _purgeTarget = taskProps.getProperty(PURGE_TARGET);
    // A missing or empty target becomes "live", so the procedure name is "purge-live" by default.
    if(StringUtil.isEmpty(_purgeTarget))
    {
    	_purgeTarget = DEFAULT_TARGET_VALUE;
    }

    // Initialize the delay interval.
    _delayInterval = td.getPeriod().intValue();
  }
  
  /**
  * Get frequency.
  *
  * @return int
  *            Frequency the task runs.
  */
  public int getInterval()
  {
     return _delayInterval;
  }

  /**
   * Starts the execution of the task.
   */
  public void run()
  {
    // Hands the work to SingletonManager, which calls execute under this task's lock id.
    SingletonManager.execute(this);
  }
  
  /**
   * Execute the database work to purge records, logging any failure.
   */
  public void execute() throws Exception
  {
    // Catches every Throwable so a failed run is only logged; checkForThreadDeath is then given
    // the Throwable.
    try
    {
      executeChecked();
    }
    catch (Throwable t)
    {
      LogServiceFactory.getInstance().logError(getClass().getName(), t);
      ExceptionUtil.checkForThreadDeath(t);
    }
  }
  
  /**
   * Execute the database work to purge the records.
   *
   * @throws Exception
   */
  public void executeChecked() throws Exception
  {
    processVIExecution();
  }
  
  /**
   * Retrieves list of virtual installations and runs the purge for each.
   *
   * @throws PersistenceException
   * @throws InitializationException
   */
  public void processVIExecution() throws PersistenceException, InitializationException
  {
    VirtualInstallationManager vMgr = VirtualInstallationManagerFactory.getInstance();
    List<VirtualInstallation> viList = vMgr.getAllVirtualInstallations();
    // Run the purge for each VI
    for (VirtualInstallation vi : viList)
    {
      // The same days-to-keep count goes as both the before-date string and the number, e.g. 3
      // gives "3" and 3.
      String beforeDate = String.valueOf(_daysToKeep);
      // Runs once per virtual installation, one after another; an exception stops the rest of the
      // list.
      PurgeAccumulatorUtil.processExecution("purge-" + _purgeTarget, vi.getBbUid(),beforeDate ,_daysToKeep);
    }
  }
}
