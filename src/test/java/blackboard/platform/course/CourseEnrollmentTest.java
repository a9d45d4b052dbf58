/*
 * Creates uniquely named users and courses through the persisters, enrols them with roles, and
 * checks the enrolment manager and loaders against what was saved. The checks cover member counts,
 * a user's role or absence, a user's courses, removal of a member, the enrolment request
 * lifecycle, membership ids keyed by user, the instructor list attached to each course, and the
 * receipt messages of enrolment by user name. The three static helpers persist at once, so each
 * object they return already carries its id.
 */
package blackboard.platform.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.ReceiptOptions;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.EnrollRequest;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.course.impl.EnrollRequestManagerImpl;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Users are enrolled with course roles, the members of the course and the courses of a user are loaded, a
 * member is removed, and an enrolment request is accepted.
 */
public class CourseEnrollmentTest
{
  /**
   * Uses the name as both user name and batch uid, so callers add a clock suffix to keep each
   * run's users apart.
   */
  public static User newUser(String name) throws Exception
  {
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("Given");
    user.setFamilyName("Family");
    UserDbPersister.Default.getInstance().persist(user);
    return user;
  }

  /**
   * The course id and the batch uid are the same string, as with users.
   */
  public static Course newCourse(String id, String title) throws Exception
  {
    Course course = new Course();
    course.setCourseId(id);
    course.setBatchUid(id);
    course.setTitle(title);
    CourseDbPersister.Default.getInstance().persist(course);
    return course;
  }

  /**
   * Returns the saved membership so a test can later remove it or compare its id.
   */
  public static CourseMembership enrol(Course course, User user, CourseMembership.Role role) throws Exception
  {
    CourseMembership cm = new CourseMembership();
    cm.setCourseId(course.getId());
    cm.setUserId(user.getId());
    cm.setRole(role);
    CourseMembershipDbPersister.Default.getInstance().persist(cm);
    return cm;
  }

  @Test
  public void enrolLoadRemoveAndAcceptARequest() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = newCourse("E" + suffix, "Enrolment course");
    User teacher = newUser("teacher-" + suffix);
    User student = newUser("student-" + suffix);
    User applicant = newUser("applicant-" + suffix);
    enrol(course, teacher, CourseMembership.Role.INSTRUCTOR);
    CourseMembership sm = enrol(course, student, CourseMembership.Role.STUDENT);

    CourseEnrollmentManager mgr = CourseEnrollmentManagerFactory.getInstance();
    // Two members, the instructor and the student; the applicant is not enrolled yet.
    assertEquals(2, mgr.loadByCourseId(course.getId()).size());
    assertEquals(CourseMembership.Role.INSTRUCTOR, mgr.getUserCourseMembership(course.getId(), teacher.getId()).getRole());
    // A user with no membership gives null rather than an exception.
    assertNull(mgr.getUserCourseMembership(course.getId(), applicant.getId()));
    // The student's only course is this one, since the user was created in this test.
    assertEquals(1, CourseMembershipDbLoader.Default.getInstance().loadCourseIdsByUser(student.getId()).size());
    mgr.deleteUserEnrollment(course.getId(), sm.getId(), student.getId()); // the order the callers and the manager use
    // Removing the student leaves only the instructor.
    assertEquals(1, mgr.loadByCourseId(course.getId()).size());

    EnrollRequestManager requests = new EnrollRequestManagerImpl();
    EnrollRequest request = new EnrollRequest();
    request.setCourseId(course.getId());
    request.setUserId(applicant.getId());
    requests.save(request);
    // The request is found by course and user, and it is the one just saved.
    assertEquals(request.getId(), requests.loadByCourseIdUserId(course.getId(), applicant.getId()).getId());
    // Acceptance is done as enrolment followed by deleting the request; afterwards no request
    // remains and the applicant's enrolment is available.
    enrol(course, applicant, CourseMembership.Role.STUDENT);
    requests.delete(course.getId(), applicant.getId());
    assertNull(requests.loadByCourseIdUserId(course.getId(), applicant.getId()));
    assertTrue(mgr.isCourseUserEnrollmentAvailable(course.getId(), applicant.getId()));
  }

  @Test
  public void membershipIdsAreMappedByUser() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = newCourse("M" + suffix, "Membership map");
    User teacher = newUser("mteacher-" + suffix);
    User student = newUser("mstudent-" + suffix);
    CourseMembership tm = enrol(course, teacher, CourseMembership.Role.INSTRUCTOR);
    CourseMembership sm = enrol(course, student, CourseMembership.Role.STUDENT);

    // Maps each member's user id to that member's membership id, one entry per member.
    Map<Id, Id> ids = CourseMembershipDbLoader.Default.getInstance().loadIdByCourseIdQuery(course.getId());
    assertEquals(2, ids.size());
    assertEquals(tm.getId(), ids.get(teacher.getId()));
    assertEquals(sm.getId(), ids.get(student.getId()));
  }

  @Test
  public void onlyInstructorsAreListedWithTheCourse() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = newCourse("I" + suffix, "Instructor list");
    User teacher = newUser("iteacher-" + suffix);
    enrol(course, teacher, CourseMembership.Role.INSTRUCTOR);
    enrol(course, newUser("istudent-" + suffix), CourseMembership.Role.STUDENT);

    // Scans every FULL service-level course for this one and returns on finding it; reaching the
    // end of the loop means it was not loaded.
    for (Course c : CourseDbLoader.Default.getInstance().loadCourseAndInstructorListByServiceLevel(Course.ServiceLevel.FULL))
    {
      if (c.getId().equals(course.getId()))
      {
        // The Instructors attribute holds User objects; the student enrolled alongside must not
        // appear, so the list has one entry.
        List<?> instructors = (List<?>) c.getBbAttributes().getObject("Instructors");
        assertEquals(1, instructors.size());
        assertEquals(teacher.getId(), ((User) instructors.get(0)).getId());
        return;
      }
    }
    fail("course not loaded");
  }

  @Test
  public void enrolByUserNameNamesTheUsersInTheMessages() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = newCourse("N" + suffix, "Enrolment by name");
    User teacher = newUser("teach-" + suffix);
    enrol(course, teacher, CourseMembership.Role.INSTRUCTOR);
    newUser("pupil-" + suffix);

    ContextManager cMgr = ContextManagerFactory.getInstance();
    // The context names the default virtual host, the course and the teacher as user before the
    // manager is called; the finally block clears it so it does not linger on this thread for
    // later tests.
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), course.getId(),
                    teacher.getId(), null, null);
    try
    {
      CourseEnrollmentManager mgr = CourseEnrollmentManagerFactory.getInstance();
      String role = CourseMembership.Role.STUDENT.getIdentifier();
      // One existing name and one unknown name: the first receipt message lists only the unknown
      // one.
      ReceiptOptions unknown = mgr.addCourseEnrollment(course.getId().toExternalString(),
          new String[] { "pupil-" + suffix, "nobody-" + suffix }, true, role, false);
      assertEquals("These users do not exist: nobody-" + suffix, unknown.getMessages().get(0).getMessage());
      // The second call names only the pupil, and its first message lists that enrolled name.
      ReceiptOptions enrolled = mgr.addCourseEnrollment(course.getId().toExternalString(),
          new String[] { "pupil-" + suffix }, true, role, false);
      assertEquals("These users were enrolled in the course: pupil-" + suffix,
                   enrolled.getMessages().get(0).getMessage());
    }
    finally
    {
      cMgr.purgeContext();
    }
  }
}
