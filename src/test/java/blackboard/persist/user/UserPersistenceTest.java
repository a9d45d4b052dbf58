package blackboard.persist.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceConstraintException;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.platform.TestProgram;

import java.util.List;

import org.junit.Test;

public class UserPersistenceTest
{
  static User newUser(String name, User.SystemRole role) throws Exception
  {
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("Ada");
    user.setFamilyName("Lovelace");
    user.setSystemRole(role);
    user.setPassword(blackboard.platform.security.SecurityUtil.encodePassword("secret"));
    UserDbPersister.Default.getInstance().persist(user);
    return user;
  }

  @Test
  public void userIsCreatedLoadedUpdatedSearchedAndDeletedAndNamesAreUnique() throws Exception
  {
    TestProgram.start();
    String name = "users-test-" + System.nanoTime();
    User user = newUser(name, User.SystemRole.USER);
    UserDbLoader loader = UserDbLoader.Default.getInstance();
    assertEquals(name, loader.loadById(user.getId()).getUserName());
    assertEquals(user.getId(), loader.loadByUserName(name).getId());
    assertEquals(user.getId(), loader.loadByBatchUid(name).getId());

    User loaded = loader.loadById(user.getId());
    loaded.setEmailAddress("ada@example.org");
    UserDbPersister.Default.getInstance().persist(loaded);
    assertEquals("ada@example.org", loader.loadById(user.getId()).getEmailAddress());

    UserSearch search = SearchHelper.getNameSearch(UserSearch.SearchKey.UserName, SearchOperator.Equals, name);
    search.setCheckSysRoleEntitlement(false); // no searcher is logged in here
    List<User> found = loader.loadByUserSearch(search);
    assertEquals(1, found.size());

    User twin = new User();
    twin.setUserName(name);
    twin.setBatchUid(name + "-other");
    twin.setGivenName("Ada");
    twin.setFamilyName("Lovelace");
    try
    {
      UserDbPersister.Default.getInstance().persist(twin);
      fail("a second user with the same user name was saved");
    }
    catch (PersistenceConstraintException expected)
    {
      assertEquals(UserDbPersister.DUPLICATE_USERNAME_CONSTRAINT, expected.getConstraintName());
    }

    UserDbPersister.Default.getInstance().deleteById(user.getId());
    try
    {
      loader.loadById(user.getId());
      fail("the deleted user still loads");
    }
    catch (KeyNotFoundException expected)
    {
      // gone
    }
  }
}
