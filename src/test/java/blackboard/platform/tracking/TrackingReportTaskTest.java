package blackboard.platform.tracking;

import static org.junit.Assert.assertTrue;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.ConnectionManager;
import blackboard.platform.TestProgram;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: TrackingReportTask builds the product report, with the activity summaries of
 * system_tracking, and posts it to the registration server named by reg_server.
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
    int sessions = 100000 + (int) (System.nanoTime() % 100000L);
    updateTracking("INSERT INTO system_tracking (sessions, timestamp) VALUES (?, now())", sessions);
    String host = SystemRegistryUtil.getString("reg_server", null);
    try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getByName(host)))
    {
      server.setSoTimeout(30000);
      StringBuilder request = new StringBuilder();
      Thread listener = new Thread(() -> {
        try (Socket s = server.accept())
        {
          InputStream in = s.getInputStream();
          byte[] buf = new byte[8192];
          // the body ends with the closing PRODUCT element
          for (int n; request.indexOf("</PRODUCT>") < 0 && (n = in.read(buf)) > 0;)
          {
            request.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
          }
          OutputStream out = s.getOutputStream();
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

  private static void updateTracking(String sql, int sessions) throws Exception
  {
    ConnectionManager conMgr = ConnectionManager.getDefaultInstance();
    Connection con = conMgr.getConnection();
    try (PreparedStatement stmt = con.prepareStatement(sql))
    {
      stmt.setInt(1, sessions);
      stmt.executeUpdate();
    }
    finally
    {
      conMgr.releaseConnection(con);
    }
  }
}
