/*
 * Each test starts the test program and builds its own clock-suffixed data, so the tests depend
 * neither on each other nor on earlier runs. They cover course menu entries through
 * CourseTocManager and the loaders, and portal tabs linked to a role-restricted tab group through
 * the DAOs. They also cover a course link found through the course content manager, tool and
 * content handler availability pushed to courses by ToolSettingsManager and read back with SQL,
 * and the default availability of handlers a course has no row for. The last two cover reordering
 * within a design template and a palette item that must disappear after delete and cache refresh.
 */
package blackboard.platform.coursemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.PaletteItem;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabGroupInstRoles;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.navigation.ToolSettings;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.navigation.CourseContentHandlersDbPersister;
import blackboard.persist.navigation.CourseNavigationApplicationDbLoader;
import blackboard.persist.navigation.CourseNavigationApplicationDbPersister;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.PaletteItemDbLoader;
import blackboard.persist.navigation.PaletteItemDbPersister;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.navigation.impl.TabGroupDAO;
import blackboard.persist.navigation.impl.TabGroupInstRolesDAO;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.TestProgram;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursemenu.impl.DesignTemplateCourseTocManagerImpl;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbPersister;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Course menu entries (a content area and a blank page) are created, listed in their order and removed, one
 * or all of the course's; a course link entry is found by its target and label; the administrator's change of a
 * tool's availability reaches the courses, whose tools are then deleted; a portal tab is put into a tab group opened
 * to a role, and the group lists the tab for that role.
 */
public class CourseMenuTest
{
  @Test
  public void courseMenuEntries() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("N" + suffix);
    course.setBatchUid("N" + suffix);
    course.setTitle("Menu course");
    CourseDbPersister.Default.getInstance().persist(course);

    CourseTocManager mgr = CourseTocManagerFactory.getInstance();
    // The content area is available and targets CONTENT; the blank page is created unavailable,
    // which the available count below relies on.
    CourseToc area = mgr.createContentArea(course.getId(), "Materials", true);
    CourseToc page = mgr.createBlankPage(course.getId(), "Welcome", false);
    // The external link stores its URL, which is read back below by id.
    CourseToc link = mgr.createExternalLink(course.getId(), "Site", true, "http://localhost/site");
    assertEquals(CourseToc.Target.CONTENT, area.getTargetType());
    assertEquals("http://localhost/site", CourseTocDbLoader.Default.getInstance().loadById(link.getId()).getUrl());
    assertEquals(3, mgr.getTocs(course.getId()).size());
    Id userId = UserDbLoader.Default.getInstance().loadByUserName("administrator").getId();
    // There are three entries, but only the available area and link are listed for the
    // administrator: 3 minus the unavailable page gives 2.
    assertEquals(2, CourseTocDbLoader.Default.getInstance().loadAvailableByCourseId(course.getId(), userId, null).size());
    // getTocs is expected to return entries in ascending position order.
    assertTrue(mgr.getTocs(course.getId()).get(0).getPosition() <= mgr.getTocs(course.getId()).get(1).getPosition());
    assertEquals("Welcome", CourseTocDbLoader.Default.getInstance().loadById(page.getId()).getLabel());
    // Removing one entry by id leaves the other two; deleteByCourseId then clears the rest.
    mgr.removeToc(area.getId());
    assertEquals(2, mgr.getTocs(course.getId()).size());
    CourseTocDbPersister.Default.getInstance().deleteByCourseId(course.getId());
    assertEquals(0, mgr.getTocs(course.getId()).size());
  }

  @Test
  public void tabGroupForRole() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    // The tab, the group, the tab-to-group link and the group's role row are persisted in turn,
    // each later one using the ids the earlier ones received.
    Tab tab = new Tab();
    tab.setLabel("Tab " + suffix);
    tab.setIsEnabled(true);
    tab.setPosition(1);
    TabDAO.get().persist(tab);

    TabGroup group = new TabGroup();
    group.setLabel("Group " + suffix);
    group.setExtRef("G" + suffix);
    group.setEnabled(true);
    group.setPosition(1);
    group.setAllowAddPersonalTab(false);
    group.setAllowAddSystemTab(false);
    // Restricted to roles, so the query below must reach the tab through the TabGroupInstRoles row
    // for the default role.
    group.setRestrictToRoles(true);
    TabGroupDAO.get().persist(group);

    TabTabGroup link = new TabTabGroup();
    link.setTabId(tab.getId());
    link.setTabGroupId(group.getId());
    link.setPosition(1);
    TabTabGroupDAO.get().persist(link);

    // The default portal role is the one the group is opened to.
    Id roleId = PortalRoleDbLoader.Default.getInstance().loadDefault().getId();
    TabGroupInstRoles role = new TabGroupInstRoles();
    role.setTabGroupId(group.getId());
    role.setInstitutionRoleId(roleId);
    TabGroupInstRolesDAO.get().persist(role);

    // Exactly one tab, the linked one, is available to the default role in this group.
    assertEquals(1, TabDAO.get().loadAllAvailableByTabGroupIdAndRoleId(group.getId(), roleId).size());
    assertEquals(tab.getId(), TabDAO.get().loadAllAvailableByTabGroupIdAndRoleId(group.getId(), roleId).get(0).getId());
  }

  /**
   * Persists a course whose id and batch uid are the prefix followed by the clock, e.g. L plus
   * nanoTime.
   */
  private static Course course(String prefix) throws Exception
  {
    String suffix = prefix + System.nanoTime();
    Course course = new Course();
    course.setCourseId(suffix);
    course.setBatchUid(suffix);
    course.setTitle("Menu course");
    CourseDbPersister.Default.getInstance().persist(course);
    return course;
  }

  @Test
  public void courseLinkIsFoundByTargetAndLabel() throws Exception
  {
    TestProgram.start();
    Course course = course("L");
    CourseTocManager mgr = CourseTocManagerFactory.getInstance();
    Content syllabus = new Content();
    syllabus.setCourseId(course.getId());
    // The syllabus sits inside the new content area's content folder, whose content id the menu
    // entry exposes.
    syllabus.setParentId(mgr.createContentArea(course.getId(), "Materials", true).getContentId());
    syllabus.setTitle("Syllabus");
    syllabus.setContentHandler("resource/x-bb-document");
    ContentDbPersister.Default.getInstance().persist(syllabus);
    // The link points at the syllabus by its external id and carries the label Read Me.
    CourseToc toc = mgr.createCourseLink(course.getId(), "Read Me", true, syllabus.getId().toExternalString(), "COURSE_CONTENTS");

    List<Link> links = CourseContentManagerFactory.getInstance().loadCourseLinksByCourseIdAndReferredToIdTypeLabel(
        course.getId(), syllabus.getId(), Link.ReferredToType.CONTENT, "read me");
    assertEquals(1, links.size());
    // The found link's referrer is the menu entry, not the content.
    assertEquals(toc.getId(), links.get(0).getReferrerId());
    assertTrue(CourseContentManagerFactory.getInstance().loadCourseLinksByCourseIdAndReferredToIdTypeLabel(
        course.getId(), syllabus.getId(), Link.ReferredToType.CONTENT, "other").isEmpty());
  }

  /** The course's availability of its one tool and its one content handler. */
  private static String toolAndHandler(Course course)
  {
    // Joins the course's tool row with its handler row on the course key and concatenates their
    // two flags, e.g. an enabled tool Y and an unavailable handler N read YN.
    JdbcQueryHelper state = new JdbcQueryHelper("SELECT a.enable_ind || h.available_ind FROM course_application a, "
        + "course_content_handlers h WHERE a.crsmain_pk1 = ? AND h.crsmain_pk1 = a.crsmain_pk1");
    return state.setId(1, course.getId()).getFirstString(null);
  }

  @Test
  public void toolAvailabilityReachesEveryCourse() throws Exception
  {
    TestProgram.start();
    Course course = course("T");
    String suffix = Long.toString(System.nanoTime());
    NavigationApplication tool = new NavigationApplication();
    tool.setApplication("test-tool-" + suffix);
    tool.setName("Test tool");
    tool.setLabel("Test tool");
    tool.setIsCourseTool(true);
    NavigationApplicationDbPersister.Default.getInstance().persist(tool);
    CourseNavigationApplication courseTool = new CourseNavigationApplication();
    courseTool.setCourseId(course.getId());
    courseTool.setApplication(tool.getApplication());
    courseTool.setIsEnabled(true);
    CourseNavigationApplicationDbPersister.Default.getInstance().persist(courseTool);
    ContentHandler handler = new ContentHandler();
    handler.setName("Test handler");
    handler.setHandle("resource/x-test-" + suffix);
    handler.setAvailable(true);
    // The handler, its course row and the course's tool all start out available.
    ContentHandlerDbPersister.Default.getInstance().persist(handler);
    CourseContentHandler courseHandler = new CourseContentHandler();
    courseHandler.setCourseId(course.getId());
    courseHandler.setContentHandlerId(handler.getId());
    courseHandler.setIsAvailable(true);
    CourseContentHandlersDbPersister.Default.getInstance().persist(courseHandler);

    ToolSettingsManager mgr = ToolSettingsManagerFactory.getInstance();
    // Both settings are turned off in one call, the tool by application name and the handler by
    // handle, so both flags read N.
    mgr.updateCourseToolSettingsAvailability(Arrays.asList(
        new ToolSettingsManager.SimpleToolSettings(ToolSettings.Type.Course, tool.getApplication(), false),
        new ToolSettingsManager.SimpleToolSettings(ToolSettings.Type.ContentHandler, handler.getHandle(), false)));
    assertEquals("NN", toolAndHandler(course));
    // at the root node of the hierarchy the change reaches every course too
    mgr.updateCourseToolSettingsAvailability(NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId(), Arrays.asList(
        new ToolSettingsManager.SimpleToolSettings(ToolSettings.Type.Course, tool.getApplication(), true)));
    // Only the tool was switched back on, so only the first flag returns to Y.
    assertEquals("YN", toolAndHandler(course));
    // deleteByCourseId removes the course's tool rows, leaving nothing for the loader.
    CourseNavigationApplicationDbPersister.Default.getInstance().deleteByCourseId(course.getId());
    assertEquals(0, CourseNavigationApplicationDbLoader.Default.getInstance().loadByCourseId(course.getId()).size());
  }

  @Test
  public void courseWithoutItsHandlerRowsGetsThemAsTheHandlersAre() throws Exception
  {
    TestProgram.start();
    Course course = course("H");
    String suffix = Long.toString(System.nanoTime());
    ToolSettingsManager mgr = ToolSettingsManagerFactory.getInstance();
    // One handler per default, each persisted fresh; the course has no row for either, so its
    // setting follows the handler's default: DefaultOn reads available and DefaultOff does not.
    for (ToolSettings.Availability availability : new ToolSettings.Availability[] { ToolSettings.Availability.DefaultOn,
        ToolSettings.Availability.DefaultOff })
    {
      ContentHandler handler = new ContentHandler();
      handler.setName("Handler " + availability);
      handler.setHandle("resource/x-" + availability + "-" + suffix);
      handler.setAvailability(availability);
      ContentHandlerDbPersister.Default.getInstance().persist(handler);
      CourseToolSettings settings = mgr.loadCourseToolSettings(course.getId(), handler.getHandle(),
          CourseToolSettings.CourseToolType.ContentHandler);
      assertEquals(availability == ToolSettings.Availability.DefaultOn, settings.getToolEnabledSetting().isAvailable());
    }
  }

  @Test
  public void designTemplateItemMovesAmongItsTemplatesItems() throws Exception
  {
    TestProgram.start();
    String template = "template-" + System.nanoTime();
    DesignTemplateCourseTocManager mgr = new DesignTemplateCourseTocManagerImpl();
    DesignTemplateCourseToc first = mgr.createContentArea(template, "First", true);
    DesignTemplateCourseToc second = mgr.createContentArea(template, "Second", true);
    DesignTemplateCourseToc third = mgr.createContentArea(template, "Third", true);
    // An entry of a different template, to show that the move does not touch it.
    DesignTemplateCourseToc other = mgr.createContentArea("other-" + template, "Other", true);

    // Moving third to position 1 puts first at 2 and second at 3, keeping their order behind it.
    mgr.repositionDesignTemplateCourseToc(third.getId().toExternalString(), 1, 0L);
    assertEquals(1, mgr.loadToc(third.getId().toExternalString()).getPosition());
    assertEquals(2, mgr.loadToc(first.getId().toExternalString()).getPosition());
    assertEquals(3, mgr.loadToc(second.getId().toExternalString()).getPosition());
    // The other template's entry is expected at -1, so the move stays within the moved entry's
    // template.
    assertEquals(-1, mgr.loadToc(other.getId().toExternalString()).getPosition());
  }

  @Test
  public void paletteItemIsSavedAndRemoved() throws Exception
  {
    TestProgram.start();
    String family = "family-" + System.nanoTime();
    PaletteItem item = new PaletteItem();
    item.setLabel("Help");
    item.setPaletteFamily(family);
    item.setPosition(2);
    item.setType(PaletteItem.Type.HREF);
    item.setUrl("http://localhost/help");
    PaletteItemDbPersister.Default.getInstance().persist(item);
    // The item is found through its family name, which the clock makes unique.
    assertEquals("http://localhost/help", PaletteItemDbLoader.Default.getInstance().loadByPaletteFamily(family).get(0).getUrl());

    PaletteItemDbPersister.Default.getInstance().deleteById(item.getId());
    // Refreshing before the second load keeps the deleted item from being served out of the
    // loader's cache.
    PaletteItemDbLoader.Default.getInstance().refreshCache();
    assertTrue(PaletteItemDbLoader.Default.getInstance().loadByPaletteFamily(family).isEmpty());
  }
}
