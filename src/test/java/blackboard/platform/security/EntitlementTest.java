/*
 * Checks system-role and course-role entitlements in the running program that TestProgram.start()
 * brings up at the head of each test. deleteAllowedFor persists a new user with a given system
 * role and sets a context on the first virtual installation with that user. It then asks
 * SecurityUtil the same entitlement question in both its boolean and its throwing form. The other
 * tests read the sets held by roles directly, check that the access-manager factory hands back one
 * instance, and insert a caliper role grant and load it back through EntitlementDbLoader.
 */
package blackboard.platform.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.security.persist.EntitlementDbLoader;
import blackboard.platform.security.persist.impl.EntitlementCache;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import org.junit.Test;

public class EntitlementTest
{
  /**
   * Returns whether a new user of the given role holds system.user.DELETE, and asserts on the way
   * that userHasEntitlement and checkEntitlement agree, so a mismatch fails the test instead of
   * returning.
   */
  private static boolean deleteAllowedFor(User.SystemRole role) throws Exception
  {
    // The nanoTime suffix keeps the user name and batch uid distinct from users left by earlier
    // runs.
    String name = "entitlement-test-" + System.nanoTime();
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("Barbara");
    user.setFamilyName("Liskov");
    user.setSystemRole(role);
    UserDbPersister.Default.getInstance().persist(user);
    ContextManager cMgr = ContextManagerFactory.getInstance();
    // The context is set on the first virtual installation in the list, and the cast to
    // ContextImpl is what makes setUser available below.
    ContextImpl ctx = (ContextImpl) cMgr.setContext(VirtualInstallationManagerFactory.getInstance()
                                                        .getAllVirtualInstallations().get(0));
    try
    {
      // The user is reloaded by id so that the context holds the stored record with its persisted
      // role.
      ctx.setUser(UserDbLoader.Default.getInstance().loadById(user.getId()));
      boolean has = SecurityUtil.userHasEntitlement("system.user.DELETE");
      try
      {
        // A normal return must match has being true; an AccessException must match it being false.
        SecurityUtil.checkEntitlement("system.user.DELETE");
        assertTrue(has);
      }
      catch (AccessException e)
      {
        assertFalse(has);
      }
      return has;
    }
    finally
    {
      // Purging in finally clears the user from the context even when an assertion fails.
      cMgr.purgeContext();
    }
  }

  @Test
  public void entitlementsComeFromTheRoleEntitlementsInTheDatabase() throws Exception
  {
    TestProgram.start();
    // One role with the entitlement and one without, so both branches of the paired check run.
    assertTrue(deleteAllowedFor(User.SystemRole.SYSTEM_ADMIN));
    assertFalse(deleteAllowedFor(User.SystemRole.USER));
  }

  @Test
  public void rolesHoldTheEntitlementsTheirActionsCheck() throws Exception
  {
    TestProgram.start();
    Entitlements admin = User.SystemRole.SYSTEM_ADMIN.getEntitlements();
    for (String uid : new String[] { "system.course.CREATE", "system.org.CREATE", "course.user.CREATE",
        "course.user-role.MODIFY", "system.portaloptions.managetabgroups.CREATE" })
    {
      // The uid is the assertion message, so a failure names the missing entitlement.
      assertTrue(uid, admin.has(new Entitlement(uid)));
    }
    for (CourseMembership.Role role : new CourseMembership.Role[] { CourseMembership.Role.INSTRUCTOR,
        CourseMembership.Role.TEACHING_ASSISTANT, CourseMembership.Role.COURSE_BUILDER })
    {
      assertTrue(role.getIdentifier(), role.getEntitlements().has(new Entitlement("course.content.CREATE")));
      assertTrue(role.getIdentifier(), role.getEntitlements().has(new Entitlement("course.content.MODIFY")));
    }
    assertFalse(CourseMembership.Role.STUDENT.getEntitlements().has(new Entitlement("course.content.CREATE")));
  }

  @Test
  public void theAccessManagerIsOneSharedInstance() throws Exception
  {
    TestProgram.start();
    // each new instance would re-read the shared log-in configuration while others use it
    assertSame(AccessManagerServiceFactory.getInstance(), AccessManagerServiceFactory.getInstance());
  }

  @Test
  public void aCaliperRoleHoldsTheEntitlementsGrantedToIt() throws Exception
  {
    TestProgram.start();
    // System.nanoTime() % 100000 lies between -99999 and 99999, so the id stays within
    // 700001..899999; for example, a remainder of 4321 gives 804321.
    long role = 800000L + System.nanoTime() % 100000L;
    new JdbcQueryHelper("INSERT INTO clp_role_entitlement (pk1, clp_role_pk1, entitlement_uid)"
                        + " VALUES (nextval('clp_role_entitlement_seq'), ?, ?)")
        .setLong(1, role).setString(2, "system.course.CREATE").executeUpdate();
    // The loaded set is for the caliper role type and the id built from the same number as the
    // inserted row.
    Entitlements held = EntitlementDbLoader.Default.getInstance()
        .loadByTypeAndRole(EntitlementCache.TYPE_CALIPER_ROLE, Id.generateId(Entitlement.DATA_TYPE, role));
    assertTrue(held.has(new Entitlement("system.course.CREATE")));
    // The negative check shows that the set holds only what was granted to this role.
    assertFalse(held.has(new Entitlement("system.org.CREATE")));
  }
}
