package blackboard.platform.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.db.ConnectionManager;
import blackboard.platform.TestProgram;
import blackboard.platform.monitor.memory.MemoryMonitor;
import blackboard.platform.monitor.memory.MemoryMonitorEvent;
import blackboard.platform.monitor.memory.MemoryMonitorService;
import blackboard.platform.monitor.memory.MemoryMonitorServiceFactory;
import blackboard.platform.monitor.memory.impl.MemoryMonitorUpdateTask;
import blackboard.platform.monitor.service.impl.MonitorPersistMemoryListener;
import blackboard.platform.monitor.thread.ThreadMonitorServiceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MonitorServicesTest
{
  @Test
  public void monitorsReportTheirFiguresAndTheFiguresAreSaved() throws Exception
  {
    TestProgram.start();
    MemoryMonitorService memory = MemoryMonitorServiceFactory.getInstance();
    MemoryMonitor monitor = memory.getMonitor(memory.getMemoryPoolNames().get(0));
    final CountDownLatch reported = new CountDownLatch(1);
    monitor.addMonitorListener(event -> reported.countDown());
    MemoryMonitorUpdateTask.executeImmediate(memory);
    assertTrue(reported.await(10, TimeUnit.SECONDS));
    assertFalse(ThreadMonitorServiceFactory.getInstance().getThreadDump().isEmpty());

    new MonitorPersistMemoryListener(0L).memoryStatsUpdated(new MemoryMonitorEvent(monitor));
    Connection con = ConnectionManager.getDefaultConnection();
    try (ResultSet rs = con.createStatement().executeQuery("SELECT count(*) FROM mon_memory WHERE pool_name = '"
                                                              + monitor.getPoolName().replace("'", "''") + "'"))
    {
      rs.next();
      assertTrue(rs.getInt(1) > 0);
    }
    finally
    {
      ConnectionManager.releaseDefaultConnection(con);
    }
    assertEquals(monitor.getPoolName(), new MemoryMonitorEvent(monitor).getPoolName());
  }
}
