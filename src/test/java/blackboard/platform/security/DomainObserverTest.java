/*
 * Tests user-related managers against the database. The first test makes a domain whose course and
 * user collections use criteria, forces the domain collection task, and polls for the collected
 * users. The second test goes through domain create and remove with an admin view, observer
 * association, directional user blocking, and course impersonation by a system administrator on a
 * freshly set context. User names, batch uids and course ids get a nanoTime suffix so reruns do
 * not collide.
 */
package blackboard.platform.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.persist.user.observer.ObserverManager;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.TestProgram;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.user.BlockedUserManager;
import blackboard.platform.user.UserImpersonationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DomainObserverTest
{
  /**
   * The user is persisted and then reloaded by id, so callers get the stored form.
   */
  private static User user(String prefix, User.SystemRole role) throws Exception
  {
    String name = prefix + System.nanoTime();
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("Test");
    user.setFamilyName(prefix);
    user.setSystemRole(role);
    UserDbPersister.Default.getInstance().persist(user);
    return UserDbLoader.Default.getInstance().loadById(user.getId());
  }

  /**
   * Unlike user, the course is returned as built, without reloading.
   */
  private static Course course(String id, boolean available) throws Exception
  {
    Course course = new Course();
    course.setCourseId(id);
    course.setBatchUid(id);
    course.setTitle(id);
    course.setIsAvailable(available);
    CourseDbPersister.Default.getInstance().persist(course);
    return course;
  }

  @Test
  public void theDomainTaskCollectsTheObjectsOfACriteriaDomain() throws Exception
  {
    TestProgram.start();
    String uid = "criteria-domain-" + System.nanoTime();
    Course open = course(uid + "-open", true);
    Course closed = course(uid + "-closed", false);
    User creator = user("creator-", User.SystemRole.COURSE_CREATOR);
    DomainManager dm = DomainManagerFactory.getInstance();
    Domain domain = new Domain();
    domain.setName("Criteria domain");
    domain.setBatchUid(uid);
    CourseCollection courses = domain.getCourseCollection();
    // The course criteria keep only listed courses whose availability equals true, so of the two
    // listed courses only the open one should be collected.
    courses.setIncludeObjects(DomainCollection.Include.Criteria);
    courses.setCheckList(true);
    courses.setCheckAvailability(true);
    courses.setAvailabilityValue(true);
    domain.getUserCollection().setIncludeObjects(DomainCollection.Include.Criteria);
    domain.getUserCollection().setCheckSystemRoles(true);
    dm.saveDomain(domain);
    // The domain is reloaded by batch uid, and the courses and role are added to the collections
    // of that loaded object.
    domain = dm.getDomainByBatchUid(uid);
    domain.getCourseCollection().addCourse(open.getCourseId());
    domain.getCourseCollection().addCourse(closed.getCourseId());
    domain.getUserCollection().addSystemRole("C");

    assertTrue(TaskManagerServiceFactory.getInstance().forceRunTask("bb.domain.collection"));
    // the users are computed after the courses
    List<User> users = Collections.emptyList();
    // Users are polled every 200 ms for at most 150 tries (30 seconds), until the collection is
    // non-empty.
    for (int i = 0; i < 150 && users.isEmpty(); i++)
    {
      Thread.sleep(200);
      users = domain.getUserCollection().getUsersInCollection();
    }
    boolean creatorCollected = false;
    for (User u : users)
    {
      // Every collected user must be a course creator. The test user created above must be among
      // them.
      assertEquals(User.SystemRole.COURSE_CREATOR, u.getSystemRole());
      creatorCollected |= u.getId().equals(creator.getId());
    }
    assertTrue(creatorCollected);
    List<Course> collected = domain.getCourseCollection().getCollectedCourses();
    assertEquals(1, collected.size());
    assertEquals(open.getId(), collected.get(0).getId());
    dm.removeDomain(domain);
  }

  @Test
  public void domainsObserversBlockedUsersAndImpersonationGoThroughTheirManagers() throws Exception
  {
    TestProgram.start();
    User admin = user("domain-admin-", User.SystemRole.USER);
    User parent = user("observer-", User.SystemRole.OBSERVER);
    User child = user("observee-", User.SystemRole.USER);

    DomainManager dm = DomainManagerFactory.getInstance();
    String uid = "domain-" + System.nanoTime();
    // The domain is created from a name, a batch uid and a description. It is then found by that
    // batch uid until removeDomain, after which the lookup returns null.
    Domain domain = dm.saveDomain(null, "Test domain", uid, "a domain of the users test");
    assertEquals("Test domain", dm.getDomainByBatchUid(uid).getName());
    dm.saveDomainAdminView(domain.getId().toExternalString(), new String[] { admin.getUserName() }, new String[] { "H" });
    assertEquals(1, dm.getDomainAdminViewList(domain.getId().toExternalString()).size());
    dm.removeDomain(domain);
    assertNull(dm.getDomainByBatchUid(uid));

    ObserverManager om = ObserverManagerFactory.getInstance();
    om.associateObservee(parent, child);
    List<User> observees = om.loadAssociationsAsUserByAllStatus(parent);
    assertEquals(child.getId(), observees.get(0).getId());
    // After associating, the child is both in the association list and the parent's current
    // observee. After dissociating, the list is empty.
    assertEquals(child.getId(), om.getCurrentObservee(parent).getId());
    om.dissociateObservee(parent, child);
    assertTrue(om.loadAssociationsAsUserByAllStatus(parent).isEmpty());

    BlockedUserManager bm = BlockedUserManager.Factory.getInstance();
    bm.blockUser(admin.getId(), child.getId());
    assertTrue(bm.isBlocked(admin.getId(), child.getId()));
    // Blocking is one-way: admin blocking child does not make child block admin.
    assertFalse(bm.isBlocked(child.getId(), admin.getId()));
    bm.unblockUser(admin.getId(), child.getId());
    assertFalse(bm.isBlocked(admin.getId(), child.getId()));

    // A system administrator's session acts as the child in a course until impersonation stops.
    User sysAdmin = user("impersonator-", User.SystemRole.SYSTEM_ADMIN);
    BbSessionManagerServiceEx sm = BbSessionManagerServiceExFactory.getInstance();
    // A new session is created and authenticated as the system administrator before it is attached
    // to the context.
    BbSession session = sm.createSession();
    sm.authenticateSession(sysAdmin, session);
    ContextManager cMgr = ContextManagerFactory.getInstance();
    cMgr.purgeContext(); // the administrator's context is set on a thread without one, and dropped after
    ContextImpl ctx = (ContextImpl) cMgr.setContext(VirtualInstallationManagerFactory.getInstance()
                                                        .getDefaultVirtualInstallation());
    try
    {
      ctx.setSession(session);
      ctx.setUser(sysAdmin);
      // Only a generated id is used, for example nanoTime 123456789 gives 900000 + 56789 = 956789.
      Id courseId = Id.generateId(Course.DATA_TYPE, 900000L + (System.nanoTime() % 100000L));
      UserImpersonationManager im = UserImpersonationManager.Factory.getInstance();
      im.startImpersonationInCourseAsUser(courseId, child.getId());
      assertEquals(child.getId(), im.getUserIdForCourse(courseId));
      // Once the context's course is the impersonated course, the context reports the child's id
      // as its user.
      ctx.setCourseId(courseId);
      assertEquals(child.getId(), ctx.getUserId());
      assertTrue(im.isActivelyImpersonating());
      im.stopImpersonationInCourse(courseId);
      // After stopping, the course has no impersonated user id.
      assertNull(im.getUserIdForCourse(courseId));
    }
    finally
    {
      // The context is purged even when an assertion fails, so the thread is left without the
      // administrator's context.
      cMgr.purgeContext();
    }
  }
}
