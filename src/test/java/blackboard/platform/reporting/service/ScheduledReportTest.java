/*
 * Runs one scheduled report end to end in a single thread. A report definition is imported, the
 * registry values and execution window are set, and a parameterized HTML report is scheduled and
 * given a brand. The queuing task and the queued operation are then executed directly. Reloading
 * the report shows it has an execution date and is no longer scheduled.
 */
package blackboard.platform.reporting.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.TestProgram;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportDefinition;

import java.util.Calendar;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A scheduled report is queued by ScheduledReportQueuingTask and run by
 * ScheduledReportQueuedOperation, inside an execution window that spans the whole day, with a brand whose header image
 * is in the content system.
 */
public class ScheduledReportTest
{
  /**
   * TestProgram.start() runs once for the class, before its test.
   */
  @BeforeClass
  public static void start()
  {
    TestProgram.start();
  }

  @Test
  public void scheduledReportIsQueuedAndRun() throws Exception
  {
    ReportDefinition def = ReportExecutorTest.importPackage();
    // Hours and minutes are zeroed, but seconds and milliseconds keep the current time.
    Calendar midnight = Calendar.getInstance();
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 0);
    // These registry values are set before the execution window is saved.
    SystemRegistryUtil.setString("ETL_Log_Days_Old_Limit", "30");
    SystemRegistryUtil.setString("ETL_aa_batch_size", "1000");
    ReportSchedulerFactory.getInstance().setExecutionWindow(new ReportScheduler.ExecutionWindow(midnight, 24, 30, 1000));

    // The prompt named "prompt#who" gets the value "Bob".
    ParameterizedReport pr = ReportParameterizerFactory.getInstance().parameterize(def, Collections.<String, Object> singletonMap("prompt#who", "Bob"));
    pr.setFormat(Report.Format.HTML);
    Report scheduled = ReportSchedulerFactory.getInstance().schedule(pr);
    ReportBrand brand = new ReportBrand();
    brand.setName("Institution");
    brand.setHeaderImgName("/institution/logo.png");
    ReportBrandDbPersister.Default.getInstance().persist(brand);
    // The brand id is set after scheduling, so the report is saved again to store it.
    scheduled.setReportBrandId(brand.getId());
    ReportManagerFactory.getInstance().save(scheduled);

    new ScheduledReportQueuingTask().execute();
    // The task is built from the scheduled report and run here through init then execute, not left
    // for a queue worker.
    QueueTask task = ScheduledReportQueuedOperation.createTask(scheduled);
    ScheduledReportQueuedOperation op = new ScheduledReportQueuedOperation();
    op.init(task);
    op.execute();

    Report done = ReportManagerFactory.getInstance().loadById(scheduled.getId());
    assertNotNull(done.getDateExecuted());
    assertFalse(done.isScheduled());
  }
}
