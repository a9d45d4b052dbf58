/*
 * Covers three queue paths: a task added through the manager runs in the background and is polled
 * from the database, turning the Ultra setting on queues a task whose stored status, display type
 * and results are checked, and a categorize-from-list operation run in this thread replaces a
 * course's categories. Each test calls TestProgram.start() first. The first two tests wait by
 * reloading the task every 500 ms, for at most 120 tries (60 seconds). The third test needs no
 * wait because it calls init and execute itself.
 */
package blackboard.platform.queue;

import static org.junit.Assert.assertEquals;

import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.category.CourseCategoryMembershipDbLoader;
import blackboard.persist.course.CourseDbPersisterEx;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.TestProgram;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.list.CategorizeFromListOperation;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.platform.ultra.UltraEnabledQueuedOperation;
import blackboard.platform.ultra.UltraUiManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class QueuedTaskManagerTest
{
  @Test
  public void queuedTaskRunsOnAWorkerAndItsStatusIsSaved() throws Exception
  {
    TestProgram.start();
    QueueTask task = new QueueTask();
    task.setTitle("services test");
    // a type no operation is registered for runs as NullQueuedOperation, which ends with errors
    task.setType("services.test.unknown");
    QueuedTaskManagerFactory.getInstance().addTask(task);
    QueueTask.Status status = QueueTask.Status.WAITING;
    // Status starts at WAITING, so the loop always runs at least once. It stops at the first
    // reload that reads COMPLETE_ERRORS. If that never happens, the assertion below reports the
    // last status read.
    for (int i = 0; i < 120 && status != QueueTask.Status.COMPLETE_ERRORS; i++)
    {
      Thread.sleep(500L);
      status = QueueTaskDbLoader.Default.getInstance().loadById(task.getId()).getStatus();
    }
    assertEquals(QueueTask.Status.COMPLETE_ERRORS, status);
  }

  @Test
  public void turningUltraOnRunsItsQueuedOperation() throws Exception
  {
    TestProgram.start();
    // Switching Ultra off first means the next call turns it on from off, whatever state the
    // setting had before.
    UltraUiManager.Factory.getInstance().setUltraUiEnabled(false);
    UltraUiManager.Factory.getInstance().setUltraUiEnabled(true);
    List<QueueTask> tasks = QueueTaskDbLoader.Default.getInstance().loadByType(UltraEnabledQueuedOperation.TYPE_CODE);
    // The id is taken from the last task in the list loaded for the type. If no task of that type
    // exists, get(-1) throws and the test fails.
    Id id = tasks.get(tasks.size() - 1).getId();
    QueueTask task = QueueTaskDbLoader.Default.getInstance().loadById(id);
    // Either completion status ends the wait, so a run that ends with errors is reported by the
    // assertion rather than by a timeout.
    for (int i = 0; i < 120 && task.getStatus() != QueueTask.Status.COMPLETE
                    && task.getStatus() != QueueTask.Status.COMPLETE_ERRORS; i++)
    {
      Thread.sleep(500L);
      task = QueueTaskDbLoader.Default.getInstance().loadById(id);
    }
    // Ultra is switched back off before the assertions, so a failing assertion does not leave it
    // on.
    UltraUiManager.Factory.getInstance().setUltraUiEnabled(false);
    assertEquals(QueueTask.Status.COMPLETE, task.getStatus());
    assertEquals("Enable the Ultra experience", task.getDisplayableType());
    assertEquals("0 of 0 extensions were enabled for the Ultra experience.", task.getResults());
  }

  @Test
  public void categorizingWithOverwriteReplacesTheCourseCategories() throws Exception
  {
    TestProgram.start();
    // The nanoTime suffix makes the node, course and category names unique across runs of the
    // test.
    String suffix = Long.toString(System.nanoTime());
    // the administrator manages a node under a role that may view courses, and the course is made in that node
    NodeManager nodes = NodeManagerFactory.getHierarchyManager();
    Node node = new Node();
    node.setName("Catalog " + suffix);
    node.setParentId(nodes.loadRootNode().getNodeId());
    nodes.saveNode(node);
    Id admin = ContextManagerFactory.getInstance().getContext().getUserId();
    NodeManagerExFactory.getNodeAdminManager().addNodeAdmins(node.getNodeId(), Collections.singletonList(admin),
        Collections.singletonList(SystemRoleDbLoader.Default.getInstance().loadByIdentifier("Z").getId()));
    // The entitlement row is inserted only when the role does not already have it, so repeated
    // runs add no duplicate row.
    new JdbcQueryHelper("INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid) SELECT"
        + " nextval('system_roles_entitlement_seq'), 'Z', 'system.course.VIEW' WHERE NOT EXISTS (SELECT 1 FROM"
        + " system_roles_entitlement WHERE system_role = 'Z' AND entitlement_uid = 'system.course.VIEW')").executeUpdate();
    Course course = new Course();
    course.setCourseId("K" + suffix);
    course.setBatchUid("K" + suffix);
    course.setTitle("Categorized course");
    // Persisting the course with the node id creates it inside that node.
    CourseDbPersisterEx.Default_2.getInstance().persist(course, node.getNodeId());
    Id[] categories = new Id[2];
    for (int i = 0; i < 2; i++)
    {
      // Each category is created by the database function with the same title and batch uid, for
      // example "Cat0" plus the suffix. The returned string becomes the category Id.
      categories[i] = Id.generateId(BbCourseCategory.DATA_TYPE, new JdbcQueryHelper(
          "SELECT gateway_categories_cr(title => ?, batch_uid => ?)").setString(1, "Cat" + i + suffix)
          .setString(2, "Cat" + i + suffix).getFirstString(null));
    }
    // This membership in the first category is the one the overwrite is expected to remove.
    BbCourseCategoryMembership old = new BbCourseCategoryMembership();
    old.setCourseId(course.getId());
    old.setCategoryId(categories[0]);
    old.persist();

    // The list URL selects courses whose CourseId equals "K" plus the suffix, so only this test's
    // course is categorized. It is assigned to the second category.
    QueueTask task = CategorizeFromListOperation.createTask("/list?courseInfoSearchKeyString=CourseId&courseInfoSearchText=K"
        + suffix + "&courseInfoSearchOperatorString=Equals&dateCreatedSearchOperatorString=LessThan&bbDateTimePicker_datetime=",
        admin, "COURSES", categories[1].toExternalString(), true, 1);
    CategorizeFromListOperation op = new CategorizeFromListOperation();
    op.init(task);
    op.execute();
    List<BbCourseCategoryMembership> now = CourseCategoryMembershipDbLoader.Default.getInstance().loadByCourseId(course.getId());
    // Exactly one membership remains, and it belongs to the second category, so the first
    // category's membership was replaced and not kept alongside.
    assertEquals(1, now.size());
    assertEquals(categories[1], now.get(0).getCategoryId());
  }
}
