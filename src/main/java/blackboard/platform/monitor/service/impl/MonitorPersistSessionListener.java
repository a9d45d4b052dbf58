/*
 * Stores session creation and end events as rows in mon_session, using a single time check shared
 * by all sessions rather than one per session. Both callbacks go through recordEvent, which
 * inserts the session key, user name, login time and last access time.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;
import blackboard.platform.monitor.session.SessionMonitorEvent;
import blackboard.platform.monitor.session.SessionMonitorListener;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;

public class MonitorPersistSessionListener extends AbstractMonitorListener implements SessionMonitorListener
{
  private final long _throttle;
  /**
   * Clock time of the last stored row, starting at construction time; with a non-zero throttle,
   * events within the first throttle interval after construction are skipped.
   */
  private long _last;
  
  private BufferedWriter _out;

  public MonitorPersistSessionListener(long throttle)
  {
    super("mon_session", "ts", "session_id", "username", "login", "last_access");
    
    _throttle = throttle;
    _last = Calendar.getInstance().getTime().getTime();
  }
  
  public void sessionCreated(SessionMonitorEvent event)
  {
    recordEvent(event);
  }

  public void sessionEnded(SessionMonitorEvent event)
  {
    recordEvent(event);
  }
  
  private void recordEvent(SessionMonitorEvent event)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    try
    {
    	long current = Calendar.getInstance().getTime().getTime();
      // Example with throttle 5000: a row stored at 10000 means the next event at 12000 is skipped
      // and one at 15000 is stored. With a throttle of 0, as the service passes, every event is
      // stored.
      if(current - _last >= _throttle)
      {
        conn = MonitorConnectionUtil.getConnection();
        stmt = conn.prepareStatement(_insertSql);
        stmt.setTimestamp(1, new Timestamp(event.getTimestamp()));
        stmt.setLong(2, event.getSessionKey());
        stmt.setString(3, event.getUserName());
        stmt.setTimestamp(4, new Timestamp(event.getLoginTime()));
        stmt.setTimestamp(5, new Timestamp(event.getLastAccessTime()));
        stmt.execute();
        
        // The clock is read again after execute, so the window starts when the insert finished
        // rather than when the event arrived; a failed insert leaves _last unchanged.
        _last = Calendar.getInstance().getTime().getTime();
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
