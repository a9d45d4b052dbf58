package blackboard.platform.term;

import static org.junit.Assert.assertEquals;

import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.course.Course;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceConstraintRuntimeException;
import blackboard.persist.category.CourseCategoryMembershipDbLoader;
import blackboard.persist.category.CourseCategoryMembershipDbPersister;
import blackboard.persist.category.impl.CourseCategoryDbMap;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.impl.DefaultIdentifiableDbPersister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * Job 6: a term is saved, a course is put into it, and the term lists the course; a course is put
 * into a catalog category, and the category lists the course.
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

  @Test(expected = PersistenceConstraintRuntimeException.class)
  public void secondTermWithTheSameSourceIdIsRefused() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    TermManager mgr = TermManagerFactory.getInstance();
    for (String name : new String[] { "First", "Second" })
    {
      Term term = new Term();
      term.setName(name + suffix);
      term.setSourcedidId("S" + suffix);
      mgr.saveTerm(term);
    }
  }

  @Test
  public void courseInCategory() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("K" + suffix);
    course.setBatchUid("K" + suffix);
    course.setTitle("Catalogued course");
    CourseDbPersister.Default.getInstance().persist(course);

    // The program has no persister of its own for categories: one over the category map.
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    DefaultIdentifiableDbPersister<BbCourseCategory> categories =
        new DefaultIdentifiableDbPersister<BbCourseCategory>(CourseCategoryDbMap.MAP, true) {};
    categories.init(pm, pm.getContainer().getAppVersion());
    BbCourseCategory category = new BbCourseCategory();
    category.getBbAttributes().setString("Title", "Category " + suffix);
    category.getBbAttributes().setString("BatchUid", "C" + suffix);
    categories.persist(category);

    BbCourseCategoryMembership membership = new BbCourseCategoryMembership();
    membership.setCategoryId(category.getId());
    membership.setCourseId(course.getId());
    membership.setBatchUID("M" + suffix);
    CourseCategoryMembershipDbPersister.Default.getInstance().persist(membership);

    assertEquals(course.getId(), CourseCategoryMembershipDbLoader.Default.getInstance()
        .loadByCourseAndCategory(course.getId(), category.getId()).getCourseId());
    assertEquals(1, CourseDbLoader.Default.getInstance().loadByCourseCategoryId(category.getId()).size());
    assertEquals(course.getId(), CourseDbLoader.Default.getInstance().loadByCourseCategoryId(category.getId()).get(0).getId());
  }
}
