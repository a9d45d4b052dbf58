package blackboard.platform.reporting.service;

import blackboard.persist.PersistenceException;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.reporting.Report;
import blackboard.util.singleton.SingletonTimerTask;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A <code>ScheduledReportQueuingTask</code> is run periodically to load the pending scheduled reports and to queue those
 * tasks for execution.
 */
@BackendProcess
public class ScheduledReportQueuingTask extends SingletonTimerTask
{
  /**
   * Lock name passed to SingletonTimerTask; every instance must share it so that only one holder
   * of the lock runs the queuing pass at a time.
   */
  private static final String LOCK_ID = "bb.scheduled.report.queuer"; //$NON-NLS-1$

  /**
   * Default constructor.
   */
  public ScheduledReportQueuingTask()
  {
    super(LOCK_ID);
  }

  /**
   * ETL runs first and outside the try, so an ETL failure propagates and no reports are queued in
   * that pass.
   */
  @Override
  public void execute() throws Exception
  {
    // Run ETL
    ETLManagerFactory.getInstance().run();

    try
    {
      ReportManager mgr = ReportManagerFactory.getInstance();

      // this may return multiple pending reports
      List<Report> reports = mgr.loadPendingReports();

      // sort the reports by scheduled date, with older reports first
      Collections.sort(reports, new ScheduledDateComparator());

      QueuedTaskManager qtMgr = QueuedTaskManagerFactory.getInstance();

      // queue each pending report for execution
      for (Report report : reports)
      {
        final QueueTask qt = ScheduledReportQueuedOperation.createTask(report);
        // A failed add is logged per report and the loop continues, so one report's persistence
        // error does not block the others.
        try
        {
          qtMgr.addTask(qt);
        }
        catch (PersistenceException pe)
        {
          final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
          final String str = bundle.getString("queued.task.queue.report.failure", report.getName());
          LogServiceFactory.getInstance().logError(str, pe);
        }
      }
    }
    catch (Exception e)
    {
      // Any other failure (loading, sorting, the factories) ends this pass with only a log entry;
      // the timer task itself does not fail.
      final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
      final String str = bundle.getString("queued.task.failure");
      LogServiceFactory.getInstance().logError(str, e);
    }
  }

  /**
   * Comparator that sorts reports by scheduled date. Older reports are sorted first.
   */
  private static class ScheduledDateComparator implements Comparator<Report>, Serializable
  {
    /**
     * Needed because the comparator is Serializable.
     */
    private static final long serialVersionUID = -1890130666024092919L;

    @Override
    public int compare(Report r1, Report r2)
    {
      return r1.getDateScheduled().compareTo(r2.getDateScheduled());
    }
  }
}
