/*
 * Saves a user with a system role and the default portal role as its institution role. It then
 * adds a secondary role row for the same portal role, tagged with a unique batch uid attribute.
 * The test checks that the user loads with both roles, that the secondary role loads by user id
 * and by that batch uid, and then deletes the user.
 */
package blackboard.persist.user;

import static org.junit.Assert.assertEquals;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.data.user.UserRole;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.TestProgram;

import org.junit.Test;

public class UserRoleTest
{
  @Test
  public void institutionSecondaryAndSystemRolesAreSavedAndLoaded() throws Exception
  {
    TestProgram.start();
    // The default portal role is used as both the primary and the secondary role.
    PortalRole student = PortalRoleDbLoader.Default.getInstance().loadDefault();
    User user = new User();
    String name = "roles-test-" + System.nanoTime();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("Grace");
    user.setFamilyName("Hopper");
    user.setSystemRole(User.SystemRole.COURSE_CREATOR);
    user.setPortalRoleId(student.getId());
    UserDbPersister.Default.getInstance().persist(user);

    UserRole secondary = new UserRole();
    secondary.setUserId(user.getId());
    secondary.setPortalRoleId(student.getId());
    String batchUid = "role-uid-" + System.nanoTime();
    // The batch uid is stored as an extended attribute, and loadByBatchUID below must find the
    // role by it.
    secondary.getBbAttributes().setString("DataIntegrationSIROpBatchUID", batchUid);
    UserRoleDbPersister.Default.getInstance().persist(secondary);

    User loaded = UserDbLoader.Default.getInstance().loadById(user.getId());
    assertEquals(User.SystemRole.COURSE_CREATOR, loaded.getSystemRole());
    assertEquals(student.getId(), loaded.getPortalRoleId());
    // Exactly one secondary role row is expected for the user, namely the one saved above.
    assertEquals(1, UserRoleDbLoader.Default.getInstance().loadByUserId(user.getId()).size());
    assertEquals(secondary.getId(), UserRoleDbLoader.Default.getInstance().loadByBatchUID(batchUid).getId());
    UserDbPersister.Default.getInstance().deleteById(user.getId());
  }
}
