package blackboard.platform.course.recycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.course.recycle.impl.RecyclerImpl;

import org.junit.Test;

/**
 * Job 8: recycling a course's staff information clears what that handler owns.
 */
public class RecyclerTest
{
  @Test
  public void recycleClearsStaffInformation() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("R" + suffix);
    course.setBatchUid("R" + suffix);
    course.setTitle("Recycled course");
    CourseDbPersister.Default.getInstance().persist(course);
    StaffInfo info = new StaffInfo();
    info.setCourseId(course.getId());
    info.setTitle("Office hours");
    StaffInfoDbPersister.Default.getInstance().persist(info);

    Recycler recycler = new RecyclerImpl(course);
    recycler.addComponent(Recycler.Component.STAFF_INFORMATION);
    assertTrue(recycler.execute().isEmpty());
    assertEquals(0, StaffInfoDbLoader.Default.getInstance().loadByCourseId(course.getId()).size());
  }
}
