package blackboard.platform.term;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.Course;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * Job 6: a term is saved, a course is put into it, and the term lists the course.
 */
public class TermManagerTest
{
  @Test
  public void termWithItsCourses() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("T" + suffix);
    course.setBatchUid("T" + suffix);
    course.setTitle("Termed course");
    CourseDbPersister.Default.getInstance().persist(course);

    TermManager mgr = TermManagerFactory.getInstance();
    Term term = new Term();
    term.setName("Fall " + suffix);
    mgr.saveTerm(term);
    mgr.addCourseToTerm(course.getId(), term.getId());

    assertEquals("Fall " + suffix, mgr.loadTerm(term.getId()).getName());
    assertEquals(1, mgr.loadCoursesInTerm(term.getId()).size());
    assertEquals(course.getId(), mgr.loadCoursesInTerm(term.getId()).get(0).getId());
  }
}
