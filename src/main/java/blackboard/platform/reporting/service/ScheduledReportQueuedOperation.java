package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.reporting.Report;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

/**
 * A <code>ScheduledReportQueuedOperation</code> executes a scheduled {@link Report} from the task queue.
 */
public class ScheduledReportQueuedOperation extends BaseQueuedOperation
{
  /** the schedule report single-letter queued task type code */
  private static final String TYPE_CODE = "S";

  /**
   * The single-letter code stored on each task; createTask writes the same constant, so changing
   * it orphans tasks already queued under the old code.
   */
  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("reporting", "queued.task.type");
  }

  @Override
  public String execute()
  {
    // Outside the scheduler's execution window the task is left INCOMPLETE rather than run, so it
    // is not marked finished and the report does not run now.
    if (!ReportScheduler.ExecutionWindow.isNowInWindow())
    {
      setStatus(QueueTask.Status.INCOMPLETE);
      // Results are returned as "bundle|key" strings, optionally followed by "|argument".
      return "reporting|scheduled.execute.not.in.window";
    }

    try
    {
      // the task arguments should contain the report id
      final String reportIdStr = _task.getArguments();

      // The arguments hold the external id string written by createTask; a value that does not
      // parse fails here and lands in the generic failure branch.
      final Id id = Id.generateId(Report.DATA_TYPE, reportIdStr);

      // verify that the report exists
      ReportManagerFactory.getInstance().loadById(id);

      // run the report
      ReportSchedulerFactory.getInstance().execute(id);

      setStatus(QueueTask.Status.COMPLETE);
      return "reporting|queued.task.execute.successful";
    }
    catch (Exception e)
    {
      // The root cause is checked because the missing-key exception may arrive wrapped by the
      // loader or scheduler.
      if (ExceptionUtil.getRootCause(e) instanceof KeyNotFoundException)
      {
        // the report no longer exists; mark the task as complete with errors
        setStatus(QueueTask.Status.COMPLETE_ERRORS);
        return "reporting|queued.task.report.not.found";
      }

      final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
      final String str = bundle.getString("queued.task.execute.failure", e.getMessage());

      LogServiceFactory.getInstance().logError(str, e);

      setStatus(QueueTask.Status.COMPLETE_ERRORS);
      // The raw exception message is appended as the message argument; it may be null, giving a
      // trailing "null".
      return "reporting|queued.task.execute.failure|" + e.getMessage();
    }
  }

  /**
   * @param report a {@link Report} that has been processed for execution
   * @return the corresponding {@link QueueTask} for execution
   */
  public static QueueTask createTask(Report report)
  {
    QueueTask task = new QueueTask();

    task.setType(TYPE_CODE);
    final String title = "reporting|queued.task.title|" + report.getName();
    // The title includes the report name and is cut to at most 255 characters, so a long name is
    // truncated.
    task.setTitle(StringUtil.truncate(title, 255));

    // execute() parses this string back with Id.generateId, so both sides must use the external
    // form.
    task.setArguments(report.getId().toExternalString());

    return task;
  }
}
