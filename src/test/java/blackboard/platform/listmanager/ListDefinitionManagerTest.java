/*
 * Tests list definitions through ListDefinitionManager. An email list is persisted, materialised
 * from addresses with duplicates dropped, loaded back and counted. An advanced list gets a role
 * criterion and a department criterion; their values are trimmed and empty values dropped, and it
 * is materialised into the users both criteria select. The third test queues a bulk
 * change-availability operation over the users a search URL finds. It polls the queue task until
 * it finishes, then checks the result text and that the user is unavailable. newStudent makes
 * STUDENT-role users with a given department.
 */
package blackboard.platform.listmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.listmanager.service.ListDefinitionManager;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.list.ChangeAvailableFromListOperation;
import blackboard.platform.queue.list.IterativeHandlerOperation;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.listmanager.service.ListDefinitionManagerFactory;
import blackboard.platform.listmanager.service.impl.ListDefRecord;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListDefinitionManagerTest
{
  @Test
  public void emailListIsMaterialisedIntoItsMembers() throws Exception
  {
    TestProgram.start();
    ListDefRecord rec = new ListDefRecord();
    rec.setName("services test list");
    rec.setType(ListDefRecord.ListType.EMAIL);
    rec.setTypeKey(EMailList.EMAIL_TYPE_KEY);
    EMailList list = new EMailList(rec);
    ListDefinitionManagerFactory.getInstance().persistEmailList(list, null, null, null);

    // Three addresses with one repeated give two members, as asserted next.
    MaterializedList version = list.materialize("v1", "first", Arrays.asList("a@example.com", "b@example.com", "a@example.com"), null);
    // duplicate addresses are listed once
    assertEquals(2, version.getMemberList(null).size());
    assertEquals(list.getId(), ListDefinitionManagerFactory.getInstance().loadById(list.getId(), null).getId());
    // the number of recipients the list's latest version reaches
    assertEquals(Integer.valueOf(2), ListDefinitionManagerFactory.getInstance()
        .getNumberOfRecipients(Arrays.asList(list.getId()), null, null).get(0).getMemberCount());
  }

  @Test
  public void advancedListKeepsItsCriteriaAndIsMaterialisedIntoTheMatchingUsers() throws Exception
  {
    TestProgram.start();
    String tag = "services-list-" + System.nanoTime();
    User matching = newStudent(tag + "-a", tag);
    // A second student in another department. The role criterion alone would select this user, so
    // the department criterion is what keeps them out.
    newStudent(tag + "-b", "elsewhere");

    ListDefinitionManager mgr = ListDefinitionManagerFactory.getInstance();
    ListDefRecord rec = new ListDefRecord();
    rec.setName("services advanced list");
    rec.setType(ListDefRecord.ListType.ADVANCED);
    rec.setTypeKey(AdvancedListDefinition.ADVANCED_TYPE_KEY);
    rec.setIsRefreshable(true);
    AdvancedListDefinition list = new AdvancedListDefinition(rec);
    mgr.persistAdvancedList(list, null, null, false, null);
    ListCriterion criterion = new ListCriterion();
    criterion.setListDefinitionId(list.getId());
    criterion.setEntityType("user");
    criterion.setAttributeName("institution_role");
    // The values are stored trimmed and with empty strings dropped: " FACULTY " becomes "FACULTY"
    // and "" is gone, as the list check further down shows.
    mgr.persistCriterion(criterion, new String[] { "STUDENT", " FACULTY ", "" }, null);
    ListCriterion department = new ListCriterion();
    department.setListDefinitionId(list.getId());
    department.setEntityType("user");
    department.setAttributeName("Department");
    mgr.persistCriterion(department, new String[] { tag }, null);

    AdvancedListDefinition loaded = (AdvancedListDefinition) mgr.loadById(list.getId(), null);
    // never materialized yet, and its criteria select somebody
    assertNull(loaded.getCurrentMaterializedList().getId());
    assertTrue(loaded.canStartDeployment());
    assertEquals(Arrays.asList("STUDENT", "FACULTY"), loaded.getListCriteria(null).get(0).getValues());

    MaterializedList version = loaded.materialize("v1", null, null);
    // After materialising, the reloaded list's current version is the one just made.
    assertEquals(version.getId(), mgr.loadById(list.getId(), null).getCurrentMaterializedList().getId());
    // its members are the users both criteria select: a student of the tagged department
    List<MaterializedListMember> members = version.getMemberList(null);
    assertEquals(1, members.size());
    // The single member is the student whose department equals the tag, not the one in
    // "elsewhere".
    assertEquals(matching.getId(), ((UserMLMember) members.get(0)).getUser().getId());
    // a refreshable list counts the users its criteria select now
    assertEquals(Integer.valueOf(1), mgr.getNumberOfRecipients(Arrays.asList(list.getId()), null, null).get(0).getMemberCount());
  }

  @Test
  public void bulkOperationIsAppliedToEveryUserOfTheList() throws Exception
  {
    TestProgram.start();
    String name = "services-bulk-" + System.nanoTime();
    User user = newStudent(name, "bulk");
    // the operation runs as its initiator, an administrator who may view and change users
    User admin = new User();
    admin.setUserName(name + "-admin");
    admin.setBatchUid(name + "-admin");
    admin.setGivenName("List");
    admin.setFamilyName("Admin");
    admin.setSystemRole(User.SystemRole.SYSTEM_ADMIN);
    UserDbPersister.Default.getInstance().persist(admin);
    // the list is the users a select-all search finds; the queued operation makes each unavailable
    String url = "/webapps/blackboard/execute/userManager?userInfoSearchKeyString=UserName"
                 + "&userInfoSearchOperatorString=Equals&userInfoSearchText=" + name;
    QueueTask task = ChangeAvailableFromListOperation.createTask(url, IterativeHandlerOperation.SEARCH_TYPE_USER,
                                                                 admin.getId(), null, false, 1);
    QueuedTaskManagerFactory.getInstance().addTask(task);
    QueueTask.Status status = QueueTask.Status.WAITING;
    // Polls at most 120 times, 500 ms apart (about a minute). It stops early at either finished
    // status, and the assert below then accepts only COMPLETE.
    for (int i = 0; i < 120 && status != QueueTask.Status.COMPLETE && status != QueueTask.Status.COMPLETE_ERRORS; i++)
    {
      Thread.sleep(500L);
      status = QueueTaskDbLoader.Default.getInstance().loadById(task.getId()).getStatus();
    }
    assertEquals(QueueTask.Status.COMPLETE, status);
    assertTrue(QueueTaskDbLoader.Default.getInstance().loadById(task.getId()).getPersistentResults()
        .startsWith("1 users made unavailable, 0 failed."));
    assertFalse(UserDbLoader.Default.getInstance().loadById(user.getId()).getIsAvailable());
  }

  /**
   * Looks up the STUDENT portal role and persists a user whose name also serves as the batch uid,
   * so names must be unique per run.
   */
  private static User newStudent(String name, String department) throws Exception
  {
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("List");
    user.setFamilyName("Member");
    user.setDepartment(department);
    user.setPortalRoleId(PortalRoleDbLoader.Default.getInstance().loadByRoleId("STUDENT").getId());
    UserDbPersister.Default.getInstance().persist(user);
    return user;
  }
}
