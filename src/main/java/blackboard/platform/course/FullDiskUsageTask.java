/*
 * A one-shot variant of the disk usage task that measures courses outside the active-days window,
 * using the inactive-courses query with the same shared day count. start registers it under its
 * own task id and forces an immediate run. execute runs the inherited per-course measurement and
 * then unregisters the task, so isRunning is true only from start until that run ends.
 */
package blackboard.platform.course;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.impl.services.task.TaskException;
import blackboard.platform.impl.services.task.TaskManagerService;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FullDiskUsageTask extends DiskUsageTask
{
  private static final String TASK_ID = "bb.full.disk_usage";
  private static final String LOCK_ID = "bb.full.disk.usage.task";
  
  public FullDiskUsageTask()
  {
    super(LOCK_ID);
    // The log is set here so this subclass does not depend on init to create it.
    _log = LogServiceFactory.getInstance().getDefaultLog();
  }
  
  public boolean isRunning()
  {
    return null != TaskManagerServiceFactory.getInstance().getTaskDescriptor(TASK_ID);
  }
  
  /**
   * Starts the full disk usage task. This will register the task
   */
  public void start() throws TaskException
  {
    registerTask();
    TaskManagerServiceFactory.getInstance().forceRunTask(TASK_ID);
  }
  
  public void execute() throws Exception
  {
    try
    {
      super.execute();
    }
    finally
    {
      // Remove the full disk task
      TaskManagerService tm = TaskManagerServiceFactory.getInstance();
      // Because this is in finally, the task is unregistered even when measurement throws, so
      // isRunning turns false and start can register again.
      tm.unRegisterTask(TASK_ID);
    }
  }
  
  protected List<String> getCourses() throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("diskusage/course_activity/diskusage.course_inactive_within_N_days");
    query.setValue("num_of_days", DiskUsageTask.getActiveDays());
    final List<String> inactiveCourses = new ArrayList<String>();
    query.setRowHandler(new RowHandler() {
      public Object processRow(SelectQuery q, ResultSet rst)
        throws SQLException, PersistenceException
      {
        inactiveCourses.add(rst.getString(1));
        return null;
      }
    });
    query.run();
    return inactiveCourses;
  }
  
  protected String getRegisteredTaskName()
  {
    return TASK_ID;
  }
  
  protected long getRegisterTaskPeriod()
  {
    // The largest long serves as the period; actual runs are triggered by forceRunTask in start.
    return Long.MAX_VALUE;
  }
}
