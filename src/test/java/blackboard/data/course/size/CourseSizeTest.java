package blackboard.data.course.size;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.Course;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * Job 8: the disk usage of a course is recorded by its course id, updated in place and totalled.
 */
public class CourseSizeTest
{
  @Test
  public void courseDiskUsage() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("S" + suffix);
    course.setBatchUid("S" + suffix);
    course.setTitle("Sized course");
    CourseDbPersister.Default.getInstance().persist(course);

    CourseSizeManager mgr = CourseSizeManager.getInstance();
    mgr.setCourseSizes("S" + suffix, 100L, 20L, 3L);
    assertEquals(Long.valueOf(123L), mgr.loadByCourseId(course.getId()).getSizeTotal());
    mgr.setCourseSizes("S" + suffix, 50L, -5L, 0L);
    CourseSize size = mgr.loadByCourseId(course.getId());
    assertEquals(Long.valueOf(0L), size.getSizeLegacyFiles());
    assertEquals(Long.valueOf(50L), size.getSizeTotal());
  }
}
