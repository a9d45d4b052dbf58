/*
 * Stores SQL executions and SQL errors as rows in mon_db_sql. sqlExecuted and sqlErrorOccurred
 * filter the event, build the text to store and pass a type code to recordEvent, which inserts one
 * row per call with no throttling.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;
import blackboard.platform.monitor.db.SQLExecutionEvent;
import blackboard.platform.monitor.db.SQLExecutionListener;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class MonitorPersistDbSqlListener extends AbstractMonitorListener implements SQLExecutionListener
{
  /**
   * Type codes stored in the type column: E for an error, X for a completed statement.
   */
  private static final String TYPE_ERR = "E";
  private static final String TYPE_EXEC = "X";
  
  private BufferedWriter _out;

  public MonitorPersistDbSqlListener()
  {
    super("mon_db_sql", "ts", "schema_id", "database_id", "elapsed", "sql_text", "type");
  }
  
  public void sqlErrorOccurred(SQLExecutionEvent event)
  {
    // Statements containing this text are skipped so that the monitor's own inserts into the mon_
    // tables do not produce further rows.
    if(event.getSQL().contains("INSERT INTO mon_"))
      return;
    StringBuilder sb = new StringBuilder();
    // For an error, the stored text is the error's stack trace with one frame per line, and
    // elapsed is stored as 0.
    for(StackTraceElement el : event.getError().getStackTrace())
    {
      sb.append(el.toString());
      sb.append("\n");
    }
    recordEvent(event, TYPE_ERR, sb.toString(), 0);
  }

  public void sqlExecuted(SQLExecutionEvent event)
  {
	  // Executions reported with zero elapsed time are not stored.
	  if(event.getSQL().contains("INSERT INTO mon_") || event.getElapsedTime()==0)
	      return;
	    recordEvent(event, TYPE_EXEC, event.getSQL(), event.getElapsedTime());
  }
  
  private void recordEvent(SQLExecutionEvent event, String type, String sqlText, long elapsedTime)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    
    // Any failure, including getting the connection, is dropped silently and the event is lost.
    try
    {
      conn = MonitorConnectionUtil.getConnection();
      stmt = conn.prepareStatement(_insertSql);
      stmt.setTimestamp(1, new Timestamp(event.getTimestamp()));
      stmt.setString(2, event.getDatabaseInstance());
      stmt.setString(3, event.getDatabaseUser());
      stmt.setLong(4, elapsedTime);
      stmt.setString(5, sqlText);
      stmt.setString(6, type);
      
      stmt.execute();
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
