/*
 * Exercises course persistence and cross-listing against a started test program. Helpers create
 * courses whose batch UID equals their course id, and a nanoTime suffix keeps the ids of each run
 * distinct. Tests load courses by course id, batch UID and id, rename and resave one, cross-list a
 * child under a master, and check the parent link and the master's memberships. Another test
 * follows where the master's membership comes from after a child is removed. Others check a
 * serialized new Course, refusal of a repeated course id, and a search sorted by institution.
 */
package blackboard.data.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.DuplicateBatchUidException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.SearchOperator;
import blackboard.platform.TestProgram;
import blackboard.platform.course.CourseEnrollmentTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.Test;

/**
 * A course and an organisation are created, loaded by id, course id and batch uid, updated,
 * cross-listed (child under master) and deleted; a child leaves its master, whose enrolment of the child's member
 * then comes from the other child, and the master's enrolments are deleted.
 */
public class CourseCrossListTest
{
  /**
   * The course is persisted before it is returned, so callers get an object with its saved id.
   * Since the batch UID is the course id, the same string loads it through either loader method.
   */
  private static Course newCourse(String id, Course.ServiceLevel level) throws Exception
  {
    Course c = new Course();
    c.setCourseId(id);
    c.setBatchUid(id);
    c.setTitle("Title " + id);
    c.setServiceLevelType(level);
    CourseDbPersister.Default.getInstance().persist(c);
    return c;
  }

  @Test
  public void createLoadUpdateCrossListDelete() throws Exception
  {
    // Each test that reaches the database starts the test program first; the serialization test
    // does not, as it never persists anything.
    TestProgram.start();
    // The nanoTime suffix goes into every course id, user name and search term, so repeated runs
    // against one database do not collide on course ids or batch UIDs.
    String suffix = Long.toString(System.nanoTime());
    Course master = newCourse("M" + suffix, Course.ServiceLevel.FULL);
    Course child = newCourse("C" + suffix, Course.ServiceLevel.FULL);
    // This course uses the COMMUNITY service level; it is the one deleted at the end and then
    // checked gone by its course id.
    Course org = newCourse("O" + suffix, Course.ServiceLevel.COMMUNITY);
    CourseDbLoader loader = CourseDbLoader.Default.getInstance();

    assertEquals(child.getId(), loader.loadByCourseId("C" + suffix).getId());
    assertEquals(org.getId(), loader.loadByBatchUid("O" + suffix).getId());
    master.setTitle("Renamed"); // saved again as it was created, with no enrolment option of its own
    CourseDbPersister.Default.getInstance().persist(master);
    assertEquals("Renamed", loader.loadById(master.getId()).getTitle());

    CourseCourseManager ccm = CourseCourseManagerFactory.getInstance();
    User user = CourseEnrollmentTest.newUser("X" + suffix);
    // The same user is enrolled in both the master and the child before they are linked, so the
    // cross-list must merge two enrolments of one user.
    CourseEnrollmentTest.enrol(master, user, CourseMembership.Role.STUDENT);
    CourseEnrollmentTest.enrol(child, user, CourseMembership.Role.STUDENT);
    assertFalse(ccm.isParentCourse(master.getId())); // asked before the child is added
    ccm.addChildToMaster(child.getId(), master.getId());
    assertEquals(master.getId(), ccm.loadParent(child.getId()).getParentCourseId());
    assertTrue(ccm.isParentCourse(master.getId()));
    // Although the user is enrolled in both courses, the master holds exactly one membership after
    // the child joins, so the child's enrolment of the same user adds no second row.
    assertEquals(1, CourseMembershipDbLoader.Default.getInstance().loadByCourseId(master.getId()).size());

    CourseDbPersister.Default.getInstance().deleteById(org.getId());
    // After deleteById, the organisation's course id no longer exists.
    assertFalse(loader.doesCourseIdExist("O" + suffix));
  }

  @Test
  public void childLeavesItsMaster() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course master = newCourse("M" + suffix, Course.ServiceLevel.FULL);
    Course first = newCourse("F" + suffix, Course.ServiceLevel.FULL);
    Course second = newCourse("S" + suffix, Course.ServiceLevel.FULL);
    User user = CourseEnrollmentTest.newUser("Y" + suffix);
    CourseEnrollmentTest.enrol(first, user, CourseMembership.Role.STUDENT);
    // This membership is saved straight through the persister with the RowStatus attribute set to
    // 2, not through CourseEnrollmentTest.enrol like the first child's.
    CourseMembership disabled = new CourseMembership();
    disabled.setCourseId(second.getId());
    disabled.setUserId(user.getId());
    disabled.getBbAttributes().setInteger("RowStatus", 2);
    CourseMembershipDbPersister.Default.getInstance().persist(disabled);
    CourseCourseManager ccm = CourseCourseManagerFactory.getInstance();
    ccm.addChildToMaster(first.getId(), master.getId());
    // After both links, the user reaches the master through two children: through first by
    // enrolment and through second by this row-status-2 membership.
    ccm.addChildToMaster(second.getId(), master.getId());

    // the master's enabled enrolment from the first child is deleted and made again from the disabled second one
    ccm.removeChildFromMaster(first.getId(), master.getId(), CourseCourseManager.DecrosslistStyle.KEEP_ORIGINAL_COURSE);
    CourseMembershipDbLoaderEx members = CourseMembershipDbLoaderEx.Default.getInstance();
    // The IgnoreRowStatus loader is used so that the master's membership is found whatever its row
    // status. Its child course id must now be second, the only child left holding the user.
    assertEquals(second.getId(),
                 members.loadByCourseAndUserIdIgnoreRowStatus(master.getId(), user.getId()).getChildCourseId());

    CourseMembershipDbPersister.Default.getInstance().deleteByCourseId(master.getId());
    // Once deleteByCourseId has removed the master's memberships, none of them is returned as
    // explicitly disabled.
    assertEquals(0, members.loadExplicitlyDisabledByCourseId(master.getId()).size());
  }

  @Test
  public void aRestoredCourseReadsTheUltraSetting() throws Exception
  {
    // A new Course makes a round trip through Java serialization in memory, so the flag read back
    // comes only from the deserialized state.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(new Course());
    out.close();
    Course restored = (Course) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertFalse(restored.isIgnoreSystemUltraSetting());
  }

  @Test(expected = DuplicateBatchUidException.class)
  public void duplicateCourseIdIsRefused() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    // The first course takes the course id; the copy below repeats it, and persisting the copy
    // must throw DuplicateBatchUidException.
    newCourse("D" + suffix, Course.ServiceLevel.FULL);
    Course copy = new Course();
    copy.setCourseId("D" + suffix);
    // The batch UID differs from the first course's, so only the course id is repeated.
    copy.setBatchUid("B" + suffix);
    copy.setTitle("Copy");
    CourseDbPersister.Default.getInstance().persist(copy);
  }

  @Test
  public void searchSortedByInstitution() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    // The course with the later institution name is saved first, so a result in insertion order
    // would fail the order checks below.
    Course second = new Course();
    second.setCourseId("I2" + suffix);
    second.setBatchUid("I2" + suffix);
    second.setTitle("Second");
    second.setInstitutionName("B institution");
    CourseDbPersister.Default.getInstance().persist(second);
    Course first = new Course();
    first.setCourseId("I1" + suffix);
    first.setBatchUid("I1" + suffix);
    first.setTitle("First");
    first.setInstitutionName("A institution");
    CourseDbPersister.Default.getInstance().persist(first);

    CourseSearch search = new CourseSearch(CourseSearch.INSTITUTION_SORT, "ASCENDING");
    // A Contains search on the suffix confines the results to the two courses made in this run.
    search.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.CourseId, suffix, SearchOperator.Contains));
    List<Course> found = CourseDbLoader.Default.getInstance().loadByCourseSearch(search);
    assertEquals(2, found.size());
    // "A institution" sorts before "B institution" in ascending order, so first comes back ahead
    // of second.
    assertEquals(first.getId(), found.get(0).getId());
    assertEquals(second.getId(), found.get(1).getId());
  }
}
