package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;

/**
 * Shared set-up of the grade center tests: a started program, a new course (given its grading
 * schemas when it is created), enrolled members and manual columns.
 */
final class GradebookTestData
{
  final Course course;
  final GradebookManager mgr;

  GradebookTestData() throws Exception
  {
    // Each instance starts the program, and only then fetches the manager.
    TestProgram.start();
    mgr = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    course = new Course();
    // The nanoTime suffix keeps course ids and batch uids distinct between tests that share a
    // database, e.g. "GB123456789".
    String suffix = "GB" + System.nanoTime();
    course.setCourseId(suffix);
    course.setBatchUid(suffix);
    course.setTitle("Grade center " + suffix);
    CourseDbPersister.Default.getInstance().persist(course);
  }

  /** Enrols a new user with the role and returns the membership. */
  CourseMembership member(String name, CourseMembership.Role role) throws Exception
  {
    User user = new User();
    // The same suffix makes user names distinct; the given name stays as passed, so tests can
    // compare it, e.g. "ann".
    String userName = name + System.nanoTime();
    user.setUserName(userName);
    user.setBatchUid(userName);
    user.setGivenName(name);
    user.setFamilyName("Tester");
    UserDbPersister.Default.getInstance().persist(user);
    CourseMembership cm = new CourseMembership();
    cm.setCourseId(course.getId());
    cm.setUserId(user.getId());
    cm.setRole(role);
    CourseMembershipDbPersister.Default.getInstance().persist(cm);
    return cm;
  }

  /** Saves a manual column of the course. */
  GradableItem column(String title, double points, Id categoryId) throws Exception
  {
    GradableItem item = new GradableItem();
    item.setCourseId(course.getId());
    item.setTitle(title);
    // These points become the column's points possible, e.g. 10 + 10 = 20 in a running total.
    item.setPoints(points);
    item.setCategoryId(categoryId);
    item.setUserCreatedColumn(true);
    item.setVisibleToStudents(true);
    item.setVisibleInBook(true);
    mgr.persistGradebookItem(item);
    return item;
  }

  /** The book of the course with its grades, calculated columns computed. */
  BookData book() throws Exception
  {
    BookDataRequest request = new BookDataRequest(course.getId());
    // Grades are asked for because the tests read scores and calculated values from the book.
    request.setIncludeGrades(true);
    return mgr.getBookData(request);
  }
}
