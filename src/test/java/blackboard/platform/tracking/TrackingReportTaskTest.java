/*
 * Tests the usage report and the statistics purge against the live database. The report test
 * inserts a system_tracking row with a distinctive session count and listens on port 80 at the
 * host named by reg_server. It runs the report task and checks the captured HTTP request, then
 * deletes the row in finally. The purge test seeds activity_accumulator with log-ins two and ten
 * days old, forces the purge task and polls purgesync_log for the final message. It then checks
 * what was kept and summed. Both tests go through the helpers at the end, each of which takes and
 * releases its own connection.
 */
package blackboard.platform.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.ConnectionManager;
import blackboard.platform.TestProgram;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TrackingReportTask builds the product report, with the activity summaries of
 * system_tracking, and posts it to the registration server named by reg_server. The purge task
 * bb.stats.purging sums each day of activity_accumulator up into system_tracking, then purges both,
 * logging each step.
 */
public class TrackingReportTaskTest
{
  @BeforeClass
  public static void start()
  {
    TestProgram.start();
  }

  @Test
  public void reportWithActivityIsPostedToTheRegistrationServer() throws Exception
  {
    // For example, a remainder of 4242 gives 104242 sessions, so the SESSIONS attribute can be
    // matched to this row alone.
    int sessions = 100000 + (int) (System.nanoTime() % 100000L);
    updateTracking("INSERT INTO system_tracking (sessions, timestamp) VALUES (?, now())", sessions);
    String host = SystemRegistryUtil.getString("reg_server", null);
    // Binding needs the reg_server host to resolve to a local address; a backlog of 1 is enough
    // for the single post.
    try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getByName(host)))
    {
      // accept gives up after 30 seconds, so a task that never posts ends with the timeout
      // appended to request rather than a hang.
      server.setSoTimeout(30000);
      // Written by the listener thread and read only after join.
      StringBuilder request = new StringBuilder();
      Thread listener = new Thread(() -> {
        try (Socket s = server.accept())
        {
          InputStream in = s.getInputStream();
          byte[] buf = new byte[8192];
          // the body ends with the closing PRODUCT element
          for (int n; request.indexOf("</PRODUCT>") < 0 && (n = in.read(buf)) > 0;)
          {
            // ISO-8859-1 maps each byte to one char, so chunks split at any byte decode without
            // error.
            request.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
          }
          OutputStream out = s.getOutputStream();
          // A 200 reply completes the exchange for the report task.
          out.write("HTTP/1.0 200 OK\r\n\r\nRECEIVED OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        catch (Exception e)
        {
          request.append(e);
        }
      });
      listener.start();
      new TrackingReportTask().execute();
      listener.join(30000);

      assertTrue(request.toString(), request.toString().startsWith("POST /bin/6stats/post_stats.pl HTTP/1.0"));
      assertTrue(request.toString(), request.indexOf("<PRODUCT_INSTANCE ") > 0);
      assertTrue(request.toString(), request.indexOf("SESSIONS=\"" + sessions + "\"") > 0);
    }
    finally
    {
      updateTracking("DELETE FROM system_tracking WHERE sessions = ?", sessions);
    }
  }

  @Test
  public void purgeTaskSumsUpDaysOfActivityThenPurgesAndLogsEachStep() throws Exception
  {
    // A session id below one billion that marks this test's rows.
    int session = (int) (System.nanoTime() % 1000000000L);
    // the day two days ago is summed up again, with this test's log-in in it
    query("DELETE FROM system_tracking WHERE date_trunc('day', \"timestamp\") = date_trunc('day', now() - make_interval(days => ?))", 2);
    String insert = "INSERT INTO activity_accumulator (pk1, session_id, event_type, status, \"timestamp\")"
                    + " VALUES (nextval('activity_accumulator_seq'), ?, 'LOGIN_ATTEMPT', 1, now() - make_interval(days => ?))";
    query(insert, session, 2);
    query(insert, session, 10);
    // Only log entries above this pk1 count, so messages from earlier purge runs are ignored.
    long lastLog = query("SELECT coalesce(max(pk1), 0) FROM purgesync_log");

    assertTrue(TaskManagerServiceFactory.getInstance().forceRunTask("bb.stats.purging"));
    String lastStep = "SELECT count(*) FROM purgesync_log WHERE pk1 > ? AND job_type = 'PURGE'"
                      + " AND message = 'Info: Finished purge of statistics tables in main database.'";
    // Polls up to 150 times, 200 ms apart, about 30 seconds, for the final log entry.
    for (int i = 0; i < 150 && query(lastStep, lastLog) == 0; i++)
    {
      Thread.sleep(200);
    }
    assertEquals(1, query(lastStep, lastLog));
    // Exactly one copy step is logged for this run.
    assertEquals(1, query("SELECT count(*) FROM purgesync_log WHERE pk1 > ? AND message LIKE 'Info: Copying activity_accumulator%'", lastLog));
    // the 10 days old activity is purged, the summary of two days ago is kept
    assertEquals(1, query("SELECT count(*) FROM activity_accumulator WHERE session_id = ?", session));
    // At least one successful log-in is summed for the day two days ago, the one seeded above.
    assertTrue(query("SELECT sum(login_attempts_success) FROM system_tracking"
                     + " WHERE date_trunc('day', \"timestamp\") = date_trunc('day', now() - make_interval(days => ?))", 2) >= 1);
    query("DELETE FROM activity_accumulator WHERE session_id = ?", session);
  }

  /** Runs the statement; returns the first column of its first row, or the update count. */
  private static long query(String sql, Object... params) throws Exception
  {
    ConnectionManager conMgr = ConnectionManager.getDefaultInstance();
    Connection con = conMgr.getConnection();
    try (PreparedStatement stmt = con.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++)
      {
        stmt.setObject(i + 1, params[i]);
      }
      // execute returns false for an update or a statement with no result set, and the update
      // count is returned then; otherwise the result is the first column of the first row, or 0
      // when there are no rows.
      if (!stmt.execute())
      {
        return stmt.getUpdateCount();
      }
      try (ResultSet rs = stmt.getResultSet())
      {
        return rs.next() ? rs.getLong(1) : 0;
      }
    }
    finally
    {
      conMgr.releaseConnection(con);
    }
  }

  private static void updateTracking(String sql, int sessions) throws Exception
  {
    ConnectionManager conMgr = ConnectionManager.getDefaultInstance();
    Connection con = conMgr.getConnection();
    try (PreparedStatement stmt = con.prepareStatement(sql))
    {
      // Each statement passed in has exactly one parameter, the session count.
      stmt.setInt(1, sessions);
      stmt.executeUpdate();
    }
    finally
    {
      conMgr.releaseConnection(con);
    }
  }
}
