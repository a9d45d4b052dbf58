package blackboard.platform.institutionalhierarchy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseDbPersisterEx;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAdminManager;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManager;
import blackboard.platform.institutionalhierarchy.service.NodeManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.institutionalhierarchy.service.impl.NodeSearch;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.persist.SystemRoleDbLoader;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HierarchyTest
{
  /**
   * The callers read getNodeId() from the returned node, so saveNode must set the id on the node
   * passed in.
   */
  private static Node node(NodeManager mgr, Id parentId, String name) throws Exception
  {
    Node node = new Node();
    node.setName(name);
    node.setParentId(parentId);
    mgr.saveNode(node);
    return node;
  }

  @Test
  public void nodesAreCreatedMovedAndAssociatedBehindTheLicenceCheck() throws Exception
  {
    TestProgram.start();
    NodeManager mgr = NodeManagerFactory.getHierarchyManager();
    // no licence here: the hierarchy is not offered, its manager still keeps the nodes
    assertFalse(mgr.isInstitutionalHierarchyAvailable());

    // The nanoTime suffix keeps node names, user names and course ids apart across runs against
    // the same database.
    String suffix = String.valueOf(System.nanoTime());
    Id root = mgr.loadRootNode().getNodeId();
    Node college = node(mgr, root, "College " + suffix);
    Node school = node(mgr, root, "School " + suffix);
    try
    {
      mgr.moveNode(school.getNodeId(), college.getNodeId());
      fail("the move cleared tool lock overrides without the licence");
    }
    catch (InstitutionalHierarchyException e)
    {
      // the node is moved; clearing the tool lock overrides of its branch is behind the licence check
      assertEquals(InstitutionalHierarchyException.ErrorKey.HierarchyUnavailable,
                   ((InstitutionalHierarchyException) e.getCause().getCause()).getErrorKey());
    }
    // The move stayed in place despite the exception.
    assertEquals(college.getNodeId(), mgr.loadNodeById(school.getNodeId()).getParentId());
    assertTrue(mgr.hasChildren(college.getNodeId()));
    // loadAllChildren lists the node itself first and then its descendants.
    assertEquals(college.getNodeId(), mgr.loadAllChildren(college.getNodeId()).get(0).getNodeId());
    assertEquals(school.getNodeId(), mgr.loadAllChildren(college.getNodeId()).get(1).getNodeId());
    try
    {
      // A node cannot be moved under its own child.
      mgr.moveNode(college.getNodeId(), school.getNodeId());
      fail("a node was moved under its own child");
    }
    catch (InstitutionalHierarchyException e)
    {
      assertEquals(InstitutionalHierarchyException.ErrorKey.InvalidDestinationNodeForMove, e.getErrorKey());
    }

    User user = new User();
    user.setUserName("node-user-" + suffix);
    user.setBatchUid("node-user-" + suffix);
    user.setGivenName("Node");
    user.setFamilyName("User");
    UserDbPersister.Default.getInstance().persist(user);
    Course course = new Course();
    course.setCourseId("N" + suffix);
    course.setBatchUid("N" + suffix);
    course.setTitle("Node course");
    CourseDbPersister.Default.getInstance().persist(course);

    NodeAssociationManager assoc = NodeManagerFactory.getAssociationManager();
    assoc.associateToNode(Collections.singletonList(user.getId()), ObjectType.User, school.getNodeId());
    assoc.associateToNode(Collections.singletonList(course.getId()), ObjectType.Course, school.getNodeId());
    List<Node> userNodes = assoc.loadAssociatedNodes(user.getId(), ObjectType.User);
    assertEquals(school.getNodeId(), userNodes.get(0).getNodeId());
    assertEquals(school.getNodeId(), assoc.loadAssociatedNodes(course.getId(), ObjectType.Course).get(0).getNodeId());
    // With a single association, that node is the course's primary node.
    assertEquals(school.getNodeId(), assoc.loadPrimaryNodeId(course.getId(), ObjectType.Course));
    // The college's INHERITED associations include the course associated directly with the school
    // below it. getNodes() gives the node that holds the association.
    List<AssociatedNodeObject<Course>> inherited = assoc.loadAssociations(college.getNodeId(), null,
        NodeAssociationManager.AssociationType.INHERITED, Course.class);
    assertEquals(school.getNodeId(), inherited.get(0).getNodes().get(0).getNodeId());
    assoc.dissociateFromNode(Collections.singletonList(course.getId()), ObjectType.Course, school.getNodeId());
    // After dissociation the course has no nodes left.
    assertTrue(assoc.loadAssociatedNodes(course.getId(), ObjectType.Course).isEmpty());

    // the user administers the college under a role holding the entitlement, and so the school below it
    NodeAdminManager admins = NodeManagerExFactory.getNodeAdminManager();
    // The assertions below need this role to hold system.course.CREATE.
    Id adminRole = SystemRoleDbLoader.Default.getInstance().loadByIdentifier("Z").getId();
    admins.addNodeAdmins(college.getNodeId(), Collections.singletonList(user.getId()), Collections.singletonList(adminRole));
    List<Entitlement> held = Collections.singletonList(new Entitlement("system.course.CREATE"));
    List<Node> managed = admins.loadNodesByEntitlements(user.getId(), held);
    // Administering the college covers the school as well: college first, then school.
    assertEquals(2, managed.size());
    assertEquals(school.getNodeId(), managed.get(1).getNodeId());
    // An entitlement the role does not hold manages no node.
    assertTrue(admins.loadNodesByEntitlements(user.getId(),
        Collections.singletonList(new Entitlement("course.content.CREATE"))).isEmpty());
    // a node moves under the nodes the user manages, but not under itself or its own branch
    List<Node> destinations = admins.loadValidDestNodesForNodeMoveByEntitlements(user.getId(), school.getNodeId(), held);
    // The school can only move to the college, because the school itself is excluded.
    assertEquals(1, destinations.size());
    assertEquals(college.getNodeId(), destinations.get(0).getNodeId());
    // The college has nowhere to go, since the only other managed node is its own child.
    assertTrue(admins.loadValidDestNodesForNodeMoveByEntitlements(user.getId(), college.getNodeId(), held).isEmpty());
  }

  @Test
  public void courseMadeInANodeIsAssociatedWithIt() throws Exception
  {
    TestProgram.start();
    NodeManager mgr = NodeManagerFactory.getHierarchyManager();
    String suffix = String.valueOf(System.nanoTime());
    Node college = node(mgr, mgr.loadRootNode().getNodeId(), "College " + suffix);
    Node school = node(mgr, college.getNodeId(), "School " + suffix);
    Course course = new Course();
    course.setCourseId("H" + suffix);
    course.setBatchUid("H" + suffix);
    course.setTitle("Node course");
    // Persisting with a node id associates the course with that node as its primary node.
    CourseDbPersisterEx.Default_2.getInstance().persist(course, school.getNodeId());

    NodeAssociationManager assoc = NodeManagerFactory.getAssociationManager();
    assertEquals(school.getNodeId(), assoc.loadPrimaryNodeId(course.getId(), ObjectType.Course));
    List<Node> nodes = assoc.loadAssociatedNodes(course.getId(), ObjectType.Course);
    // That node is the course's only association.
    assertEquals(1, nodes.size());
    List<AssociatedNodeObject<Course>> inherited = assoc.loadAssociations(college.getNodeId(), null,
        NodeAssociationManager.AssociationType.INHERITED, Course.class);
    assertEquals(course.getId(), inherited.get(0).getObject().getId());
    // no association type: direct and inherited associations alike
    assertEquals(school.getNodeId(), assoc.loadAssociations(college.getNodeId(), null, null, Course.class)
        .get(0).getNodes().get(0).getNodeId());
  }

  @Test
  public void indirectAssociationsAreRebuiltAfterAMove() throws Exception
  {
    TestProgram.start();
    NodeManager mgr = NodeManagerFactory.getHierarchyManager();
    String suffix = String.valueOf(System.nanoTime());
    Id root = mgr.loadRootNode().getNodeId();
    Node first = node(mgr, root, "First " + suffix);
    Node second = node(mgr, root, "Second " + suffix);
    Node dept = node(mgr, first.getNodeId(), "Dept " + suffix);
    Course course = new Course();
    course.setCourseId("R" + suffix);
    course.setBatchUid("R" + suffix);
    course.setTitle("Rebuilt course");
    CourseDbPersister.Default.getInstance().persist(course);
    NodeAssociationManager assoc = NodeManagerFactory.getAssociationManager();
    assoc.associateToNode(Collections.singletonList(course.getId()), ObjectType.Course, dept.getNodeId());
    // The move throws once it is done, because there is no licence, so the exception is expected
    // and ignored.
    try
    {
      mgr.moveNode(dept.getNodeId(), second.getNodeId());
    }
    catch (InstitutionalHierarchyException e)
    {
      // moved; clearing the tool lock overrides of its branch is behind the licence check
    }

    // The rebuild moves the course's inherited association from the old parent to the new one.
    NodeManagerExFactory.getNodeManagerEx().rebuildIndirectAssociations();
    assertTrue(assoc.loadAssociations(first.getNodeId(), null, NodeAssociationManager.AssociationType.INHERITED,
                                      Course.class).isEmpty());
    assertEquals(dept.getNodeId(), assoc.loadAssociations(second.getNodeId(), null,
        NodeAssociationManager.AssociationType.INHERITED, Course.class).get(0).getNodes().get(0).getNodeId());
    // a search by parent name finds the moved node under its new parent
    List<Node> found = NodeManagerExFactory.getNodeManagerEx().searchNode(new NodeSearch(NodeSearch.QueryType.SearchAll,
        new NodeSearch.SearchKey[] { NodeSearch.SearchKey.NodeParentEntityName }, SearchOperator.Contains,
        "Second " + suffix, null, null, true, 1, -1));
    // Only the moved node has the new parent's suffixed name as its parent.
    assertEquals(1, found.size());
    assertEquals(dept.getNodeId(), found.get(0).getNodeId());
  }
}
