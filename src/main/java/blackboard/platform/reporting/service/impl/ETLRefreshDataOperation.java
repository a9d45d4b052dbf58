/*
 * Queued operation that calls the ETL manager's no-argument run and reports the outcome as a task
 * status plus a bundle-and-key result string.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.reporting.service.ETLManagerFactory;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;

/**
 * Operation that handles queueing ETL_REFRESHDATA operations.
 * 
 */
public class ETLRefreshDataOperation extends BaseQueuedOperation
{
  @Override
  public String getTypeCode()
  {
    return "ETL_Refresh_Data";
  }

  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("etl", "etl.refresh.data");
  }

  @Override
  public String execute()
  {
    // The result is the bundle name and message key joined by a pipe, for example
    // etl|etl.finished.successfully.scheduled. Any Throwable switches it to COMPLETE_ERRORS and
    // the unsuccessful key.
    String results = "etl.finished.successfully.scheduled";
    try
    {
      ETLManagerFactory.getInstance().run();
      _status = QueueTask.Status.COMPLETE;
    }
    catch(Throwable e)
    {
      LogServiceFactory.getInstance().logError(
          "An error occurred during the ETL refresh data operation.", e);
      _status = QueueTask.Status.COMPLETE_ERRORS;
      results = "etl.finished.unsuccessfully.scheduled";
      ExceptionUtil.checkForThreadDeath(e);
    }
    return "etl" + "|" + results;
  }
}
