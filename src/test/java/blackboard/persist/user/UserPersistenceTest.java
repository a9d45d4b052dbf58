/*
 * Drives user persistence end to end against the started program. It covers creating, loading,
 * updating, searching and deleting users and the unique user-name constraint, and the updating of
 * user mapping states. It also covers lifecycle events that are queued in the event table and then
 * dispatched either in windows or by the scheduled dispatcher to a listener registered from module
 * XML. The remaining tests cover validation of overlong names, searches by enrolment count and by
 * middle name, and hiding a disabled user. newUser is the shared factory the tests use to save
 * users, and the static _heard list collects what the HeardUserEvents listener receives.
 */
package blackboard.persist.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.PersistenceConstraintException;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.persist.user.observer.ObserverManager;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.TestProgram;
import blackboard.platform.course.CourseEnrollmentTest;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventDispatcherTask;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventManager;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMappingManager;
import blackboard.platform.user.mapping.service.UserMappingManagerFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class UserPersistenceTest
{
  /**
   * Saves a user whose user name and batch uid are both the given name, so loads by either one
   * find it, with the password stored encoded through SecurityUtil. Callers must pass unique
   * names, since a repeated user name is refused by the duplicate constraint checked below.
   */
  public static User newUser(String name, User.SystemRole role) throws Exception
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
    // Unique per run, so the name constraint checked below meets only the user this test saves.
    String name = "users-test-" + System.nanoTime();
    User user = newUser(name, User.SystemRole.USER);
    UserDbLoader loader = UserDbLoader.Default.getInstance();
    assertEquals(name, loader.loadById(user.getId()).getUserName());
    assertEquals(user.getId(), loader.loadByUserName(name).getId());
    assertEquals(user.getId(), loader.loadByBatchUid(name).getId());

    // A fresh copy is loaded and changed, so the update is a persist of a loaded object rather
    // than of the original.
    User loaded = loader.loadById(user.getId());
    loaded.setEmailAddress("ada@example.org");
    UserDbPersister.Default.getInstance().persist(loaded);
    assertEquals("ada@example.org", loader.loadById(user.getId()).getEmailAddress());

    // An Equals search on the unique user name must return exactly the one user.
    UserSearch search = SearchHelper.getNameSearch(UserSearch.SearchKey.UserName, SearchOperator.Equals, name);
    search.setCheckSysRoleEntitlement(false); // no searcher is logged in here
    List<User> found = loader.loadByUserSearch(search);
    assertEquals(1, found.size());

    // The twin shares the user name but not the batch uid, so the refusal can only come from the
    // user-name constraint, whose name the catch compares.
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

    // Delete and then load by id: a KeyNotFoundException shows the row is gone.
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

  @Test
  public void userMappingStatesAreUpdated() throws Exception
  {
    TestProgram.start();
    String name = "map-test-" + System.nanoTime();
    UserMappingManager mgr = UserMappingManagerFactory.getInstance();
    // The map name is unique per run, so the queries below see only ann's and bob's mappings.
    mgr.registerMap(name, false, null);
    User ann = newUser(name + "-ann", User.SystemRole.USER);
    User bob = newUser(name + "-bob", User.SystemRole.USER);
    mgr.mapUser(ann.getId(), "ann", name);
    mgr.mapUser(bob.getId(), "bob", name);

    // the map's mappings that wait for no synchronization are modified, then ann's is deleted and loses its user
    mgr.updateMappingStates(UserMapping.MappingState.Modified, null, UserMapping.SynchStatus.None, name);
    mgr.updateMappingState(ann.getId(), UserMapping.MappingState.Deleted, name);
    // Only ann's mapping is in the Deleted state, so exactly one comes back, keeping its mapping
    // key but with its user id cleared to null.
    List<UserMapping> deleted = mgr.getUserMappings(new UserMapping.MappingState[] { UserMapping.MappingState.Deleted }, null, name);
    assertEquals(1, deleted.size());
    assertEquals("ann", deleted.get(0).getMappingKey());
    assertNull(deleted.get(0).getUserId());
    assertEquals(UserMapping.MappingState.Modified, mgr.getUserMapping(bob.getId(), name).getMappingState());
  }

  @Test
  public void lifecycleEventsOfNewUsersAreDispatchedWindowByWindow() throws Exception
  {
    TestProgram.start();
    // The task has no limit on events per dispatch and a window size of two; the first execute
    // runs before the three users exist, so it sees only events queued earlier.
    ObjectLifecycleEventDispatcherTask task = new ObjectLifecycleEventDispatcherTask();
    task.setEventsPerDispatch(Integer.MAX_VALUE);
    task.setEventWindowSize(2);
    task.execute();
    String name = "events-test-" + System.nanoTime();
    User ann = newUser(name + "-ann", User.SystemRole.USER);
    newUser(name + "-bob", User.SystemRole.USER);
    newUser(name + "-cy", User.SystemRole.USER);
    // Counts event rows whose obj_pk1 matches a user's id; ann's creation left exactly one.
    JdbcQueryHelper waiting = new JdbcQueryHelper("SELECT count(*) FROM event WHERE obj_pk1 = ?");
    assertEquals(1, waiting.setId(1, ann.getId()).getFirstInt(0).intValue());

    // a window takes the oldest waiting events
    ObjectLifecycleEventManager mgr = ObjectLifecycleEventManager.Factory.getInstance();
    // Two waiting events are marked IN_PROCESS; ann was created first of the three, so ann's event
    // must be one of the two.
    mgr.updateEventStatus(2, ObjectLifecycleEvent.Status.IN_PROCESS);
    List<ObjectLifecycleEvent> window = mgr.getEventsByStatus(ObjectLifecycleEvent.Status.IN_PROCESS);
    assertEquals(2, window.size());
    // Ids are compared by external string in either slot, because this test does not fix the order
    // within the window.
    assertTrue(window.get(0).getObjectId().toExternalString().equals(ann.getId().toExternalString())
               || window.get(1).getObjectId().toExternalString().equals(ann.getId().toExternalString()));

    // The second execute handles the window, after which no event row for ann may remain.
    task.execute();
    waiting = new JdbcQueryHelper("SELECT count(*) FROM event WHERE obj_pk1 = ?");
    assertEquals(0, waiting.setId(1, ann.getId()).getFirstInt(-1).intValue());
  }

  /**
   * Written by whatever thread calls the listener and read by the test thread; a copy-on-write
   * list lets the test iterate over it while events are still being added.
   */
  static final List<UserLifecycleEvent> _heard = new CopyOnWriteArrayList<UserLifecycleEvent>();

  /** A plug-in's listener: keeps the user events it hears. */
  public static class HeardUserEvents implements UserLifecycleEventListener
  {
    /**
     * Records every event it is given, whatever the user, and returns true for each one.
     */
    public boolean processEvent(UserLifecycleEvent evt)
    {
      _heard.add(evt);
      return true;
    }
  }

  @Test
  public void aPlugInsUserListenerHearsCreatedChangedAndDeletedThroughTheDispatcherTask() throws Exception
  {
    TestProgram.start();
    // Module XML declaring one extension on the user lifecycle listener's extension point,
    // implemented by HeardUserEvents; registering it through ModuleXmlParser is how the dispatcher
    // comes to call that class.
    String module = "<modules><module namespace=\"test.userevents\"><extension id=\"heard\" point=\""
                    + UserLifecycleEventListener.EXTENSION_POINT + "\" class=\"" + HeardUserEvents.class.getName() + "\"/></module></modules>";
    new ModuleXmlParser().register(new ByteArrayInputStream(module.getBytes(StandardCharsets.UTF_8)));
    String name = "heard-" + System.nanoTime();
    // The create, the e-mail update and the delete each queue one event for this user, so three
    // rows are waiting before any dispatch.
    User user = newUser(name, User.SystemRole.USER);
    User loaded = UserDbLoader.Default.getInstance().loadById(user.getId());
    loaded.setEmailAddress("ada@example.org");
    UserDbPersister.Default.getInstance().persist(loaded);
    UserDbPersister.Default.getInstance().deleteById(user.getId());

    String waiting = "SELECT count(*) FROM event WHERE obj_pk1 = ?";
    assertEquals(3, new JdbcQueryHelper(waiting).setId(1, user.getId()).getFirstInt(0).intValue());
    List<String> heard = new ArrayList<String>();
    // Polls up to 60 times and stops once three events for this user have been heard and none of
    // its rows remain; with the 500 ms sleep this is at most about 30 seconds.
    for (int i = 0; i < 60 && (heard.size() < 3 || new JdbcQueryHelper(waiting).setId(1, user.getId()).getFirstInt(-1).intValue() > 0); i++)
    {
      // each run dispatches at most its configured number of the oldest waiting events
      assertTrue(TaskManagerServiceFactory.getInstance().forceRunTask("bb.objectlifecycleevent.dispatcher"));
      // Gives the forced run time to reach the listener before the recorded events are read.
      Thread.sleep(500);
      // The summary is rebuilt on each pass and filtered to this user's id, because _heard is
      // static and also holds events of other users and of earlier tests.
      heard.clear();
      for (UserLifecycleEvent e : _heard)
      {
        if (e.getUserId().equals(user.getId()))
        {
          StringBuilder b = new StringBuilder(e.getEventType().toString());
          for (ObjectLifecycleEventProperty p : e.getProperties())
          {
            // Each property is written as its name followed by the old and the new value, which is
            // how the final assertion sees the e-mail change and the user name going to null.
            b.append(" ").append(p.getProperty()).append(": ").append(p.getOldValue()).append(" -> ").append(p.getNewValue());
          }
          heard.add(b.toString());
        }
      }
    }
    // The events must arrive in the order create, update, delete; the update may carry only the
    // changed e-mail property and the delete only the user name.
    assertEquals("[CREATE, UPDATE Email: null -> ada@example.org, DELETE UserName: " + name + " -> null]", heard.toString());
    assertEquals(0, new JdbcQueryHelper(waiting).setId(1, user.getId()).getFirstInt(-1).intValue());
  }

  @Test
  public void aUserWithATooLongNameIsRefusedWithAReadableMessage() throws Exception
  {
    TestProgram.start();
    User user = new User();
    // The name is longer than 50 characters, so persist is expected to refuse it with a
    // ValidationException.
    user.setUserName("too-long-" + System.nanoTime() + "-a-user-name-of-more-than-fifty-characters");
    user.setBatchUid("too-long-" + System.nanoTime());
    user.setGivenName("Ada");
    user.setFamilyName("Lovelace");
    try
    {
      UserDbPersister.Default.getInstance().persist(user);
      fail("a user name of more than 50 characters was saved");
    }
    catch (ValidationException expected)
    {
      // The exact message is compared, including its trailing space.
      assertEquals("A value is too long. The user name can be at most 50 characters long. ", expected.getMessage());
    }
  }

  /**
   * Runs an enrolment-count search with the given count and operator, with the flag choosing
   * course or organization enrolments, and reports whether the user is among the results. Role
   * entitlement checks are switched off because no searcher is logged in.
   */
  private static boolean foundByEnrolments(User user, int count, SearchOperator op, boolean course) throws Exception
  {
    UserSearch search = new UserSearch();
    search.setEnrollmentParameter(count, op, course);
    search.setCheckSysRoleEntitlement(false);
    for (User found : UserDbLoader.Default.getInstance().loadByUserSearch(search))
    {
      if (found.getId().equals(user.getId()))
      {
        return true;
      }
    }
    return false;
  }

  /** Users are found by their number of course or organization enrolments, and an observer sees an observee's. */
  @Test
  public void usersAreFoundByEnrolmentCountAndObserversSeeIt() throws Exception
  {
    TestProgram.start();
    String name = "enrolled-" + System.nanoTime();
    User user = newUser(name, User.SystemRole.USER);
    // Three courses: two with FULL service level and one, prefixed EO, with COMMUNITY, which gives
    // the user two course enrolments and one organization enrolment.
    for (String id : new String[] { "E1" + name, "E2" + name, "EO" + name })
    {
      Course course = new Course();
      course.setCourseId(id);
      course.setBatchUid(id);
      course.setTitle(id);
      course.setServiceLevelType(id.startsWith("EO") ? Course.ServiceLevel.COMMUNITY : Course.ServiceLevel.FULL);
      CourseDbPersister.Default.getInstance().persist(course);
      CourseEnrollmentTest.enrol(course, user, CourseMembership.Role.STUDENT);
    }
    // With exactly two course enrolments, Equals 2 finds the user and GreaterThan 2 does not; with
    // the flag false, Equals 1 matches the single organization enrolment.
    assertTrue(foundByEnrolments(user, 2, SearchOperator.Equals, true));
    assertFalse(foundByEnrolments(user, 2, SearchOperator.GreaterThan, true));
    assertTrue(foundByEnrolments(user, 1, SearchOperator.Equals, false));

    User observer = newUser("observer-" + name, User.SystemRole.OBSERVER);
    ObserverManager om = ObserverManagerFactory.getInstance();
    om.associateObservee(observer, user);
    // The observer sees two courses for the observee, so the COMMUNITY enrolment is not in that
    // count.
    assertEquals(2, om.loadAssociationsAsDTOByAvailableStatus(observer).get(0).getNumberCourses());
  }

  /** A user is found by a search on the middle name. */
  @Test
  public void aUserIsFoundByMiddleName() throws Exception
  {
    TestProgram.start();
    String name = "middle-" + System.nanoTime();
    User user = newUser(name, User.SystemRole.USER);
    // The middle name is set after the first save, so the update path must store it for the search
    // to find it.
    user.setMiddleName(name);
    UserDbPersister.Default.getInstance().persist(user);
    UserSearch search = SearchHelper.getNameSearch(UserSearch.SearchKey.MiddleName, SearchOperator.Equals, name);
    search.setCheckSysRoleEntitlement(false);
    assertEquals(1, UserDbLoader.Default.getInstance().loadByUserSearch(search).size());
    UserDbPersister.Default.getInstance().deleteById(user.getId());
  }

  /** A disabled user that a list load has cached does not load by id. */
  @Test
  public void aDisabledUserCachedByAListLoadDoesNotLoadById() throws Exception
  {
    TestProgram.start();
    User user = newUser("disabled-" + System.nanoTime(), User.SystemRole.USER);
    // The user is saved with RowStatus 2 and then loaded through loadUsersByIdList, so the list
    // load has cached it before loadById is tried.
    user.getBbAttributes().setInteger("RowStatus", 2);
    UserDbPersister.Default.getInstance().persist(user);
    UserDbLoaderEx.Default_2.getInstance().loadUsersByIdList(java.util.Collections.singletonList(user.getId()));
    try
    {
      UserDbLoader.Default.getInstance().loadById(user.getId());
      fail("the disabled user loads by id");
    }
    catch (KeyNotFoundException expected)
    {
      // not active
    }
    // RowStatus is set back to 0 and saved before the user is deleted.
    user.getBbAttributes().setInteger("RowStatus", 0);
    UserDbPersister.Default.getInstance().persist(user);
    UserDbPersister.Default.getInstance().deleteById(user.getId());
  }
}
