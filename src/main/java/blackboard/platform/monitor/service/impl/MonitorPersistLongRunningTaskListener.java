/*
 * Stores the durations of completed long-running tasks as rows in mon_task, throttled per task
 * name, and writes a text line for each started task when a writer is set. The per-task time map
 * is the state shared between completion calls, and it is updated only after an insert succeeds.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.task.LongRunningTaskEvent;
import blackboard.platform.monitor.task.LongRunningTaskListener;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MonitorPersistLongRunningTaskListener extends AbstractMonitorListener implements LongRunningTaskListener
{
  /**
   * Clock time of the last stored row for each task name; a name with no entry is always written.
   */
  private final Map<String,Long> _taskMap;
  private final BufferedWriter _out;
  private final long _throttle;

  public MonitorPersistLongRunningTaskListener(long throttle)
  {
    // Same table and columns as MonitorPersistSystemTaskListener, so rows from both listeners land
    // together.
    super("mon_task", "ts", "name", "elapsed");
    _throttle = throttle;
    _taskMap = new HashMap<String,Long>();
    _out = null;
  }

  public void longRunningTaskCompleted(LongRunningTaskEvent event)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    
    // Failures are dropped silently, and the map then keeps its old time.
    try
    {
      // Example: start 1000 and completion 1500 give an elapsed time of 500; an elapsed time of 0
      // or less is never stored.
      long elapsed = event.getCompletionTime() - event.getStartTime();
      long current = Calendar.getInstance().getTime().getTime();
      Long last = _taskMap.get(event.getTaskName());
      // Both conditions must hold: the task's throttle window has passed and the elapsed time is
      // positive.
      if((last == null || (current - last.longValue()) >= _throttle) && elapsed > 0)
      {
        conn = MonitorConnectionUtil.getConnection();
        stmt = conn.prepareStatement(_insertSql);
        stmt.setTimestamp(1, new Timestamp(event.getTimestamp()));
        stmt.setString(2, event.getTaskName());
        stmt.setLong(3, elapsed);
        
        stmt.execute();
  
        _taskMap.put(event.getTaskName(), current);
      }
      
    }
    catch(Exception e)
    {
    }
    finally
    {
      DbUtil.close(stmt);
      MonitorConnectionUtil.releaseConnection(conn);
    }
  }

  public void longRunningTaskStarted(LongRunningTaskEvent event)
  {
    try
    {
      // Started tasks are only written as text, never to the database.
      if(null != _out)
        _out.write("\nLONG_TASK_BEG | " + event.getTimestamp() + " | " + event.getTaskName());
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Error getting task information", e);
    }
  }

  public void close()
  {
    try
    {
      if(null != _out)
        _out.close();
    }
    catch(Exception x)
    {
      LogServiceFactory.getInstance().logDebug("Error closing handle", x);
    }
  }
  
}
