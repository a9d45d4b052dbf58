package blackboard.platform.coursemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabGroupInstRoles;
import blackboard.data.navigation.TabTabGroup;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.navigation.impl.TabGroupDAO;
import blackboard.persist.navigation.impl.TabGroupInstRolesDAO;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * Job 5: course menu entries (a content area and a blank page) are created, listed in their order and removed;
 * a portal tab is put into a tab group opened to a role, and the group lists the tab for that role.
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
    CourseToc area = mgr.createContentArea(course.getId(), "Materials", true);
    CourseToc page = mgr.createBlankPage(course.getId(), "Welcome", false);
    CourseToc link = mgr.createExternalLink(course.getId(), "Site", true, "http://localhost/site");
    assertEquals(CourseToc.Target.CONTENT, area.getTargetType());
    assertEquals("http://localhost/site", CourseTocDbLoader.Default.getInstance().loadById(link.getId()).getUrl());
    assertEquals(3, mgr.getTocs(course.getId()).size());
    Id userId = UserDbLoader.Default.getInstance().loadByUserName("administrator").getId();
    assertEquals(2, CourseTocDbLoader.Default.getInstance().loadAvailableByCourseId(course.getId(), userId, null).size());
    assertTrue(mgr.getTocs(course.getId()).get(0).getPosition() <= mgr.getTocs(course.getId()).get(1).getPosition());
    assertEquals("Welcome", CourseTocDbLoader.Default.getInstance().loadById(page.getId()).getLabel());
    mgr.removeToc(area.getId());
    assertEquals(2, mgr.getTocs(course.getId()).size());
  }

  @Test
  public void tabGroupForRole() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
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
    group.setRestrictToRoles(true);
    TabGroupDAO.get().persist(group);

    TabTabGroup link = new TabTabGroup();
    link.setTabId(tab.getId());
    link.setTabGroupId(group.getId());
    link.setPosition(1);
    TabTabGroupDAO.get().persist(link);

    Id roleId = PortalRoleDbLoader.Default.getInstance().loadDefault().getId();
    TabGroupInstRoles role = new TabGroupInstRoles();
    role.setTabGroupId(group.getId());
    role.setInstitutionRoleId(roleId);
    TabGroupInstRolesDAO.get().persist(role);

    assertEquals(1, TabDAO.get().loadAllAvailableByTabGroupIdAndRoleId(group.getId(), roleId).size());
    assertEquals(tab.getId(), TabDAO.get().loadAllAvailableByTabGroupIdAndRoleId(group.getId(), roleId).get(0).getId());
  }
}
