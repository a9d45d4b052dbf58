package blackboard.platform.coursemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * Job 5: course menu entries (a content area and a blank page) are created, listed in their order and removed.
 */
public class CourseMenuTest
{
  @Test
  public void courseMenuEntries() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("N" + suffix);
    course.setBatchUid("N" + suffix);
    course.setTitle("Menu course");
    CourseDbPersister.Default.getInstance().persist(course);

    CourseTocManager mgr = CourseTocManagerFactory.getInstance();
    CourseToc area = mgr.createContentArea(course.getId(), "Materials", true);
    CourseToc page = mgr.createBlankPage(course.getId(), "Welcome", false);
    assertEquals(CourseToc.Target.CONTENT, area.getTargetType());
    assertEquals(2, mgr.getTocs(course.getId()).size());
    assertTrue(mgr.getTocs(course.getId()).get(0).getPosition() <= mgr.getTocs(course.getId()).get(1).getPosition());
    assertEquals("Welcome", CourseTocDbLoader.Default.getInstance().loadById(page.getId()).getLabel());
    mgr.removeToc(area.getId());
    assertEquals(1, mgr.getTocs(course.getId()).size());
  }
}
