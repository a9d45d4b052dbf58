/*
 * Stores details of a deadlocked thread as one row in mon_thread_deadlock when deadlockDetected is
 * called, throttled by a single time shared across all threads. The row takes session, thread and
 * lock data from the event's thread info. Text values are truncated to 50 characters and the stack
 * frame to 200.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;
import blackboard.platform.monitor.thread.ThreadDeadlockListener;
import blackboard.platform.monitor.thread.ThreadMonitorEvent;
import blackboard.util.StringUtil;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;

public class MonitorPersistThreadDeadlockListener extends AbstractMonitorListener implements ThreadDeadlockListener
{
  private final long _throttle;
  /**
   * Zero until the first row is stored, so the first detection always passes the time check.
   */
  private long _last;
  
  private BufferedWriter _out;

  public MonitorPersistThreadDeadlockListener(long throttle)
  {
    // Thirteen columns, which the binds in deadlockDetected fill by position from 1 to 13.
    super("mon_thread_deadlock",
      "ts", "session_id", "thread_id", "username", "thread_name", "lock_name", "lock_owner",
      "blocked_count", "blocked_time", "thread_state", "wait_count", "wait_time", "stacktrace");
    
    _throttle = throttle;
  }
  
  public void deadlockDetected(ThreadMonitorEvent event)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    
    try
    {
    	long current = Calendar.getInstance().getTime().getTime();
      // Example with throttle 60000: the first event is stored because _last is 0, and another
      // coming 30000 ms later is skipped.
      if(0L == _last || (current - _last) >= _throttle)
      {
        conn = MonitorConnectionUtil.getConnection();
        stmt = conn.prepareStatement(_insertSql);
        stmt.setTimestamp(1, new Timestamp(event.getTimestamp()));
        stmt.setLong(2, event.getSessionKey());
        stmt.setLong(3, event.getThreadId());
        
        // Text values go through StringUtil.truncate with a limit of 50, while the counts and
        // times are bound as longs.
        stmt.setString(4, StringUtil.truncate(event.getUserName(), 50));
        stmt.setString(5, StringUtil.truncate(event.getThreadInfo().getThreadName(), 50));
        stmt.setString(6, StringUtil.truncate(event.getThreadInfo().getLockName(), 50));
        stmt.setString(7, StringUtil.truncate(event.getThreadInfo().getLockOwnerName(), 50));
        stmt.setLong(8, event.getThreadInfo().getBlockedCount());
        stmt.setLong(9, event.getThreadInfo().getBlockedTime());
        stmt.setString(10, StringUtil.truncate(event.getThreadInfo().getThreadState().toString(), 50));
        stmt.setLong(11, event.getThreadInfo().getWaitedCount());
        stmt.setLong(12, event.getThreadInfo().getWaitedTime());
        
        // Only the most recent stack frame is stored, truncated
        stmt.setString(13, StringUtil.truncate(event.getThreadInfo().getStackTrace()[0].toString(), 200));
        
        // Reached only when every bind above has succeeded. An empty stack trace makes the frame
        // index throw first, and the swallowed exception leaves _last unchanged.
        stmt.execute();
        
        // Set to the time read at the check, so the next window counts from when this event was
        // checked.
        _last = current;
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
