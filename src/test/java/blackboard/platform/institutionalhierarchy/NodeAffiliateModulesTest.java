/*
 * Tests the node affiliate modules against a started test program. Helpers make a uniquely named
 * node under a given parent, persist a content handler that is DefaultOn, and fetch the affiliate
 * manager for a module identifier. The tests check four things: a new node has an available
 * setting for a new handler; a lock saved on a parent reaches a child created later and refuses
 * the child's override; a tool setting saved on a node loads back disabled and locked; and
 * deleting a node removes its content handler setting row.
 */
package blackboard.platform.institutionalhierarchy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationApplicationSetting;
import blackboard.data.navigation.ToolSettings;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManager;
import blackboard.platform.institutionalhierarchy.service.NodeManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;
import blackboard.platform.institutionalhierarchy.service.impl.NodeAffiliateModuleFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerSetting;

import java.util.Collections;

import org.junit.Test;

/**
 * The registered node affiliate modules: a node's content handler and tool settings, made when the node is
 * created, saved and loaded back through the node affiliate managers, and removed with the node.
 */
public class NodeAffiliateModulesTest
{
  /**
   * Adds System.nanoTime() to the name so that nodes from repeated runs against one database don't
   * share a name. Callers read the node id from the returned node after saveNode.
   */
  private static Node node(Id parentId, String name) throws Exception
  {
    Node node = new Node();
    node.setName(name + " " + System.nanoTime());
    node.setParentId(parentId);
    NodeManagerFactory.getHierarchyManager().saveNode(node);
    return node;
  }

  /**
   * The unchecked cast lets the caller choose T by the assignment target. An identifier that
   * doesn't match T shows up only when a returned affiliate is used as the wrong type.
   */
  @SuppressWarnings("unchecked")
  private static <T extends NodeAffiliate> NodeAffiliateManager<T> manager(String moduleIdentifier)
  {
    return NodeManagerExFactory.getAffiliateManager((NodeAffiliateModule<T>) NodeAffiliateModuleFactory.getAffiliateModule(moduleIdentifier));
  }

  /**
   * The nanoTime suffix gives each call its own handle. DefaultOn availability is why a fresh
   * node's setting for it loads as available.
   */
  private static ContentHandler handler() throws Exception
  {
    ContentHandler handler = new ContentHandler();
    handler.setName("Node handler");
    handler.setHandle("resource/x-node-" + System.nanoTime());
    handler.setAvailability(ToolSettings.Availability.DefaultOn);
    ContentHandlerDbPersister.Default.getInstance().persist(handler);
    return handler;
  }

  @Test
  public void newNodesGetTheContentHandlerSettingsAndTheChildTheParentsLock() throws Exception
  {
    TestProgram.start();
    String handle = handler().getHandle();
    NodeAffiliateManager<ContentHandlerSetting> mgr = manager("CONTENT_HANDLERS");
    Node college = node(NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId(), "College");
    // The setting is created along with the node; this test never saved it. The null argument
    // means no associated object type.
    ContentHandlerSetting setting = mgr.loadContextualizedAffiliate(college.getNodeId(), handle, null).getNodeAffiliate();
    assertTrue(setting.isAvailable());
    setting.setAvailable(false);
    // A LockProfile of true locks the now unavailable setting at the college. It must be saved
    // before the school is created below it, so that the child starts with the college's value.
    mgr.save(setting, new NodeAffiliateContext.LockProfile(true), college.getNodeId());

    Node school = node(college.getNodeId(), "School");
    ContextualizedNodeAffiliate<ContentHandlerSetting> inherited = mgr.loadContextualizedAffiliate(school.getNodeId(), handle, null);
    assertFalse(inherited.getNodeAffiliate().isAvailable());
    // The school reads the college's locked value, and its context names a valid override id
    // instead of an invalid one.
    assertTrue(Id.isValid(inherited.getContext().getContextOverrideId()));
    try
    {
      // The child tries to turn the handler back on. Reaching fail means the lock was not
      // enforced, and any other error key fails the assert below.
      mgr.save(new ContentHandlerSetting(handle, null, true), new NodeAffiliateContext.LockProfile(false), school.getNodeId());
      fail("the school turned on a handler the college locked off");
    }
    catch (InstitutionalHierarchyException e)
    {
      assertEquals(InstitutionalHierarchyException.ErrorKey.NotAllowedToOverrideLockedAffiliate, e.getErrorKey());
    }
  }

  @Test
  public void toolSettingSavedOnANodeIsLoadedBack() throws Exception
  {
    TestProgram.start();
    NavigationApplication tool = new NavigationApplication();
    tool.setApplication("node-tool-" + System.nanoTime());
    tool.setName("Node tool");
    tool.setLabel("Node tool");
    tool.setIsCourseTool(true);
    NavigationApplicationDbPersister.Default.getInstance().persist(tool);
    NodeAffiliateManager<NavigationApplicationSetting> mgr = manager("TOOLS");
    Node college = node(NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId(), "College");
    // LockedOff availability for the tool, saved locked at the college just below.
    NavigationApplicationSetting off = new NavigationApplicationSetting(tool.getApplication(),
        NavigationApplicationSetting.SettingType.TOOL, ToolSettings.Availability.LockedOff, true);
    mgr.save(off, new NodeAffiliateContext.LockProfile(true), college.getNodeId());

    ContextualizedNodeAffiliate<NavigationApplicationSetting> loaded =
        mgr.loadContextualizedAffiliate(college.getNodeId(), off.getAffiliateIdentifier(), AssociatedObjectType.Course);
    assertFalse(loaded.getNodeAffiliate().isEnabled());
    assertTrue(loaded.getContext().isNodeLocked());
  }

  @Test
  public void deletedNodeTakesItsSettingsWithIt() throws Exception
  {
    TestProgram.start();
    String handle = handler().getHandle();
    NodeManager mgr = NodeManagerFactory.getHierarchyManager();
    Node node = node(mgr.loadRootNode().getNodeId(), "Spare");
    NodeAffiliateManager<ContentHandlerSetting> settings = manager("CONTENT_HANDLERS");
    // The id is read before deleting, because nothing can be loaded for the node afterwards.
    Id settingId = settings.loadContextualizedAffiliate(node.getNodeId(), handle, null).getNodeAffiliate().getId();
    mgr.deleteNodes(Collections.singletonList(node.getNodeId()));
    // Counts rows of content_handler_setting with the setting's primary key. getFirstString
    // returns the count as text, so "0" means the row went with the node.
    assertEquals("0", new JdbcQueryHelper("SELECT count(*) FROM content_handler_setting WHERE pk1 = ?")
        .setId(1, settingId).getFirstString(null));
  }
}
