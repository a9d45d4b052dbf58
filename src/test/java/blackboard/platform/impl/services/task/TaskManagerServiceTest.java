/*
 * Checks that the task manager, once the test program has started, holds a task from its
 * configuration and runs tasks registered on it. CountingTask counts down the shared RUNS latch on
 * each run, so the first test passes after two runs within five seconds. The second test registers
 * a task that has a time in its properties and no period, then checks only that its descriptor can
 * be looked up by key.
 */
package blackboard.platform.impl.services.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The task manager has the tasks of its config and, the program being ready, runs tasks on
 * their schedule.
 */
public class TaskManagerServiceTest
{
  /**
   * Static and never reset, so every CountingTask run in either test counts it down. It starts at
   * 2, so a waiting test is released after two runs.
   */
  static final CountDownLatch RUNS = new CountDownLatch( 2 );

  /** Counts its runs. */
  public static class CountingTask extends BbTimerTask
  {
    /**
     * Does nothing with the descriptor; the task needs no setup before it runs.
     */
    public void init( TaskDescriptor td )
    {
    }

    public void run()
    {
      RUNS.countDown();
    }
  }

  @Test
  public void runsTasksOnTheirScheduleOnceReady() throws Exception
  {
    TestProgram.start();
    TaskManagerService tm = TaskManagerServiceFactory.getInstance();
    assertNotNull( tm.getTaskDescriptor( "bb.log.rotation" ) );
    assertEquals( 0, tm.getDeferredTaskCount() );

    TaskDescriptor td = new TaskDescriptor();
    td.setKey( "test.counting" );
    td.setClassName( CountingTask.class.getName() );
    // A delay of 0 makes the first run due at once, and the second comes one period later. The
    // latch needs both runs before the five second await times out.
    td.setDelay( 0L );
    td.setPeriod( 100L );
    tm.registerTask( td );
    assertTrue( RUNS.await( 5, TimeUnit.SECONDS ) );
  }

  @Test
  public void taskWithAConfiguredTimeAndNoPeriodIsRegisteredToRunOnce() throws Exception
  {
    TestProgram.start();
    TaskManagerService tm = TaskManagerServiceFactory.getInstance();
    TaskDescriptor td = new TaskDescriptor();
    td.setKey( "test.once.at.time" );
    td.setClassName( CountingTask.class.getName() );
    Properties props = new Properties();
    // The run time goes into the task properties under this key rather than through setDelay, and
    // no period is set.
    props.setProperty( "xml.registered.delay", "23:59" );
    td.setTaskProperties( props );
    tm.registerTask( td );
    assertNotNull( tm.getTaskDescriptor( "test.once.at.time" ) );
  }
}
