/*
 * Stores the durations of completed system tasks as rows in mon_task, at most one per task name
 * per throttle interval; start events are ignored.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;
import blackboard.platform.monitor.task.SystemTaskEvent;
import blackboard.platform.monitor.task.SystemTaskListener;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MonitorPersistSystemTaskListener extends AbstractMonitorListener implements SystemTaskListener
{
  /**
   * Clock time of the last stored row for each task name; a name with no entry is always written.
   */
  private final Map<String,Long> _taskMap;
  private BufferedWriter _out;
  private final long _throttle;

  public MonitorPersistSystemTaskListener(long throttle)
  {
    super("mon_task", "ts", "name", "elapsed");
    _throttle = throttle;
    _taskMap = new HashMap<String,Long>();
  }

  public void systemTaskCompleted(SystemTaskEvent event)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    
    try
    {
      // Example: start 2000 and completion 2000 give an elapsed time of 0, so nothing is stored
      // even when the throttle allows it.
      long elapsed = event.getCompletionTime() - event.getStartTime();
      long current = Calendar.getInstance().getTime().getTime();
      Long last = _taskMap.get(event.getTaskName());
      if((last == null || (current - last.longValue()) >= _throttle) && elapsed > 0)
      {
        conn = MonitorConnectionUtil.getConnection();
        stmt = conn.prepareStatement(_insertSql);
        stmt.setTimestamp(1, new Timestamp(event.getTimestamp()));
        stmt.setString(2, event.getTaskName());
        stmt.setLong(3, elapsed);
        
        stmt.execute();
  
        // Updated only after execute returns. Exceptions are swallowed, so a failed insert leaves
        // the previous time and the next completion of that task tries again.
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

  public void systemTaskStarted(SystemTaskEvent event)
  {
  }
  
  public void close()
  {
    try
    {
      _out.close();
    }
    catch(Exception x)
    {
    }
  }
}
