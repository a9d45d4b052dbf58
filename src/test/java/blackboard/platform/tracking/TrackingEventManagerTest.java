/*
 * Follows one course-access event from posting to storage, under a context for the default virtual
 * installation that is purged in finally. Tracking is switched on in the registry and a
 * TrackingManagerTask run picks that up. The event is then posted and a second task run writes it
 * out. Loads by course id before and after ActivityQueueUpdateTask show that the event reaches the
 * loaded table only after that task.
 */
package blackboard.platform.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.TestProgram;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.TrackingEventDbLoader;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TrackingEventManager queues an event, TrackingManagerTask writes it to the database queue
 * and ActivityQueueUpdateTask moves it into activity_accumulator.
 */
public class TrackingEventManagerTest
{
  @BeforeClass
  public static void start()
  {
    TestProgram.start();
  }

  @Test
  public void postedEventEndsUpInTheActivityAccumulator() throws Exception
  {
    ContextManager cMgr = ContextManagerFactory.getInstance();
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation());
    try
    {
      SystemRegistryUtil.setBoolean("tracking_ind", true);
      // This run has to come first: the post below is accepted only once the queue is enabled.
      new TrackingManagerTask().run(); // enables the queue from the registry

      // The id is 900000 plus nanoTime % 100000, so a remainder of 123 gives 900123; each run
      // loads only its own event.
      Id courseId = Id.generateId(Course.DATA_TYPE, 900000L + (System.nanoTime() % 100000L));
      TrackingEvent te = new TrackingEvent();
      te.setType(TrackingEvent.Type.COURSE_ACCESS);
      te.setCourseId(courseId);
      te.setData("tracking test");
      assertTrue(TrackingEventManagerFactory.getInstance().postTrackingEvent(te));

      new TrackingManagerTask().run();
      // the loaded list reads its result set lazily, so the connection is held while it is read
      ConnectionManager conMgr = ConnectionManager.getDefaultInstance();
      Connection con = conMgr.getConnection();
      try
      {
        // No rows here shows that the task run alone does not bring the event to where the loader
        // reads.
        assertEquals(0, TrackingEventDbLoader.Default.getInstance().loadByCourseId(courseId, con).size());

        new ActivityQueueUpdateTask().execute();
        assertEquals("tracking test", TrackingEventDbLoader.Default.getInstance().loadByCourseId(courseId, con).get(0).getData());
      }
      finally
      {
        // The connection is released only after both loaded lists have been read.
        conMgr.releaseConnection(con);
      }
    }
    finally
    {
      cMgr.purgeContext();
    }
  }
}
