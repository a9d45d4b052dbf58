package blackboard.platform.reporting.service.impl;

import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.reporting.service.ETLManagerFactory;
import blackboard.util.singleton.SingletonTimerTask;

/**
 * Task for regularly refreshing ETL data that excludes activity accumulator data.
 *
 */
@BackendProcess
public class ETLRefreshDataWithoutActivityTask extends SingletonTimerTask
{
  private static final String LOCK_ID = "bb.etl.refresh_noaa";

  /**
   * Constructor
   */
  public ETLRefreshDataWithoutActivityTask()
  {
    super(LOCK_ID);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.util.singleton.SingletonTimerTask#execute()
   */
  @Override
  public void execute()
  {
    // Refreshes non-activity data only. The activity accumulator flag is passed as false.
    ETLManagerFactory.getInstance().run(false, true);
  }
}
