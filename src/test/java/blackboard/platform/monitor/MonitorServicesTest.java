/*
 * Tests the monitor services and how their figures are saved. Memory, connection pool, task and
 * access log monitors report events. The persist service's listeners write memory, task and pool
 * figures to tables, and loaders read them back within a time window. Two tests count rows of a
 * table before and after, since the count helper gives only a number of rows. The pool test stops
 * the persist service to check that its queue is drained before shutdown returns, and restarts it
 * in a finally block. The last test runs an embedded Tomcat with MonitoringAccessLogValve and
 * waits for the access monitor to report the request.
 */
package blackboard.platform.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.db.ConnectionManager;
import blackboard.platform.BbServiceManager;
import blackboard.platform.TestProgram;
import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;
import blackboard.platform.monitor.log.LogMonitor;
import blackboard.platform.monitor.log.LogMonitorEvent;
import blackboard.platform.monitor.log.LogMonitorListener;
import blackboard.platform.monitor.log.LogMonitorServiceFactory;
import blackboard.platform.monitor.log.impl.MonitoringAccessLogValve;
import blackboard.platform.monitor.memory.MemoryMonitor;
import blackboard.platform.monitor.memory.MemoryMonitorEvent;
import blackboard.platform.monitor.memory.MemoryMonitorService;
import blackboard.platform.monitor.memory.MemoryMonitorServiceFactory;
import blackboard.platform.monitor.memory.impl.MemoryMonitorImpl;
import blackboard.platform.monitor.memory.impl.MemoryMonitorUpdateTask;
import blackboard.platform.monitor.service.MonitorPersistService;
import blackboard.platform.monitor.service.impl.MonitorMemoryLoader;
import blackboard.platform.monitor.service.impl.MonitorPersistMemoryListener;
import blackboard.platform.monitor.service.impl.MonitorPersistSystemTaskListener;
import blackboard.platform.monitor.service.impl.MonitorSystemTaskLoader;
import blackboard.platform.monitor.task.SystemTaskEvent;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;
import blackboard.platform.monitor.thread.ThreadMonitorServiceFactory;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class MonitorServicesTest
{
  @Test
  public void monitorsReportTheirFiguresAndTheFiguresAreSaved() throws Exception
  {
    TestProgram.start();
    MemoryMonitorService memory = MemoryMonitorServiceFactory.getInstance();
    // Uses the first pool name the service lists; any pool would do.
    MemoryMonitor monitor = memory.getMonitor(memory.getMemoryPoolNames().get(0));
    final CountDownLatch reported = new CountDownLatch(1);
    monitor.addMonitorListener(event -> reported.countDown());
    // Baseline row count for the pool, so that rows saved earlier do not make the later check
    // pass.
    int saved = count("mon_memory", "pool_name", monitor.getPoolName());
    // Runs the update at once instead of waiting for its schedule; the listener above then counts
    // down the latch.
    MemoryMonitorUpdateTask.executeImmediate(memory);
    assertTrue(reported.await(10, TimeUnit.SECONDS));
    assertFalse(ThreadMonitorServiceFactory.getInstance().getThreadDump().isEmpty());

    // saved by the listener that the started persist service attached
    long end = System.currentTimeMillis() + 10000;
    // Polls for up to ten seconds, because saving can lag behind the event.
    while (count("mon_memory", "pool_name", monitor.getPoolName()) == saved && System.currentTimeMillis() < end)
      Thread.sleep(100);
    assertTrue(count("mon_memory", "pool_name", monitor.getPoolName()) > saved);
    assertEquals(monitor.getPoolName(), new MemoryMonitorEvent(monitor).getPoolName());
  }

  @Test
  public void memoryFiguresAreReadBackAsSaved() throws Exception
  {
    TestProgram.start();
    final String pool = "Old gen " + System.nanoTime();
    // The constructor needs a real pool MXBean, but the overrides fix both the usage and the name,
    // so the saved row is known exactly.
    MemoryMonitorImpl monitor = new MemoryMonitorImpl(ManagementFactory.getMemoryPoolMXBeans().get(0))
    {
      @Override
      public MemoryUsage getMemoryUsage()
      {
        // MemoryUsage takes init, used, committed and max: 268435456, 3221225472, 4294967296 and
        // 6312427520. Used must not exceed committed, nor committed max, which holds here. The
        // test reads back used 3221225472 and max 6312427520.
        return new MemoryUsage(268435456L, 3221225472L, 4294967296L, 6312427520L);
      }

      @Override
      public String getPoolName()
      {
        return pool;
      }
    };
    // Calls the persist listener directly, not through a monitor, so exactly one row is written
    // for this unique pool name.
    new MonitorPersistMemoryListener(0).memoryStatsUpdated(new MemoryMonitorEvent(monitor));
    long now = System.currentTimeMillis();
    List<MonitorMemoryLoader.MemoryData> figures = MonitorMemoryLoader.getInstance()
        .loadByPoolName(pool, new Date(now - 86400000L), new Date(now + 86400000L));
    assertEquals(1, figures.size());
    assertEquals(3221225472L, figures.get(0).getUsed());
    assertEquals(6312427520L, figures.get(0).getMax());
  }

  @Test
  public void taskFiguresOfTheLastMinuteAreReadBack() throws Exception
  {
    TestProgram.start();
    String task = "Minute task " + System.nanoTime();
    // The task is reported as done five seconds ago, well inside the window of 60000 ms on each
    // side of now below.
    new MonitorPersistSystemTaskListener(0).systemTaskCompleted(new SystemTaskEvent(
        TaskMonitorServiceFactory.getInstance().getMonitor(), task, System.currentTimeMillis() - 5000L, true));
    long now = System.currentTimeMillis();
    List<MonitorSystemTaskLoader.SystemTaskData> figures = MonitorSystemTaskLoader.getInstance()
        .loadByTaskName(task, new Date(now - 60000L), new Date(now + 60000L));
    assertEquals(1, figures.size());
  }

  @Test
  public void poolFiguresAreSavedWithoutTheSavingFiringEventsUntilTheServiceStops() throws Exception
  {
    TestProgram.start();
    String db = ConnectionManager.getDefaultInstance().getDescriptor().getDbName();
    ConnectionMonitor pool = ConnectionMonitorServiceFactory.getInstance().getMonitor(db);
    int saved = count("mon_db_pool", "database_id", db);
    // After one second more rows must exist, so pool figures are saved without any call from the
    // test.
    Thread.sleep(1000);
    assertTrue(count("mon_db_pool", "database_id", db) > saved);
    // a saved figure takes and gives back a connection of the same pool: that fires no further event
    long events = pool.getNumEvents();
    Thread.sleep(1000);
    // Fewer than 100 events in a second: saving a figure does not set off a chain of further pool
    // events.
    assertTrue(pool.getNumEvents() - events < 100);

    // a backlog of queued figures is saved before the stop returns, while the database is up
    for (int i = 0; i < 1000; i++)
      ConnectionManager.releaseDefaultConnection(ConnectionManager.getDefaultConnection());
    MonitorPersistService service = (MonitorPersistService) BbServiceManager.lookupService(MonitorPersistService.class);
    service.serviceShutdown();
    try
    {
      saved = count("mon_db_pool", "database_id", db);
      Thread.sleep(500);
      // The count stays the same for 500 ms after shutdown, so the queued figures were all written
      // before serviceShutdown returned.
      assertEquals(saved, count("mon_db_pool", "database_id", db));
    }
    finally
    {
      // Restarts the service so that later tests in the same program find it running.
      service.serviceStartup();
    }
  }

  /**
   * Table and column are put into the SQL text and only the value is bound. The connection goes
   * back to the pool in finally, even when the query throws.
   */
  private static int count(String table, String column, String value) throws Exception
  {
    Connection con = ConnectionManager.getDefaultConnection();
    try (PreparedStatement stmt = con.prepareStatement("SELECT count(*) FROM " + table + " WHERE " + column + " = ?"))
    {
      stmt.setString(1, value);
      try (ResultSet rs = stmt.executeQuery())
      {
        // A count(*) query returns exactly one row, so the first next() needs no check.
        rs.next();
        return rs.getInt(1);
      }
    }
    finally
    {
      ConnectionManager.releaseDefaultConnection(con);
    }
  }

  @Test
  public void accessLogValveInEmbeddedTomcatCountsARequest() throws Exception
  {
    TestProgram.start();
    File base = Files.createTempDirectory("services-tomcat").toFile();
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(base.getPath());
    // Port 0 lets the system choose a free port, which is read back from the connector before the
    // request.
    tomcat.setPort(0);
    Context ctx = tomcat.addContext("", base.getAbsolutePath());
    Tomcat.addServlet(ctx, "ok", new HttpServlet()
    {
      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
      {
        resp.getWriter().write("ok");
      }
    });
    // Maps every path to the servlet, so /counted is answered with 200.
    ctx.addServletMappingDecoded("/*", "ok");
    MonitoringAccessLogValve valve = new MonitoringAccessLogValve();
    valve.setPattern("common"); // as the server configuration sets it
    tomcat.getHost().getPipeline().addValve(valve);
    // getConnector creates the default connector, so the server listens once it starts.
    tomcat.getConnector();
    tomcat.start();
    try
    {
      LogMonitor access = LogMonitorServiceFactory.getInstance().getMonitor("access");
      final CountDownLatch logged = new CountDownLatch(1);
      access.addMonitorListener(new LogMonitorListener()
      {
        public void errorLogged(LogMonitorEvent event) {}

        public void messageLogged(LogMonitorEvent event)
        {
          // Only the entry for /counted counts, so other requests logged through the same monitor
          // do not release the latch.
          if(event.getMessage().contains("/counted"))
            logged.countDown();
        }
      });
      int port = tomcat.getConnector().getLocalPort();
      HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/counted").openConnection();
      assertEquals(200, con.getResponseCode());
      assertTrue(logged.await(10, TimeUnit.SECONDS));
      assertTrue(access.getNumEvents() > 0);
    }
    finally
    {
      // Stops the server, then destroys it to free its resources, even when an assert failed.
      tomcat.stop();
      tomcat.destroy();
    }
  }
}
