/*
 * Makes a module page for a course from a course menu entry and one for a group, and puts a module
 * on each. A new html module is saved and linked to the everyone module group. The course page is
 * then made, filled, loaded back by menu entry and by tab, and viewed with a check that the module
 * counts as addable. A group page follows, checked through its tab label. addModuleAndCheck does
 * the shared step: it adds the module to a tab's default layout and asserts it is that layout's
 * first module.
 */
package blackboard.platform.modulepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.GroupDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.platform.module.ModuleManagerFactory;
import blackboard.platform.module.TabModuleLayoutManagerFactory;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.Module;
import blackboard.portal.data.Layout;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleLayoutDbLoader;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;
import blackboard.portal.view.TabViewClass;
import blackboard.portal.view.service.TabViewManagerFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A module page is made for a course (from a course menu entry) and for a group, a module is put
 * on each, and both are loaded back.
 */
public class ModulePageTest
{
  /**
   * Passes two empty column lists to addModule, then reloads the layout's module entries and
   * checks the first one is the given module.
   */
  private static void addModuleAndCheck(Id tabId, Module module) throws Exception
  {
    Layout layout = LayoutDbLoader.Default.getInstance().loadDefaultByTabId(tabId);
    List<List<Module>> columns = new ArrayList<>();
    columns.add(new ArrayList<Module>());
    columns.add(new ArrayList<Module>());
    TabModuleLayoutManagerFactory.getInstance().addModule(layout, TabManagerFactory.getInstance().loadById(tabId),
                                                          module.getId(), columns);
    assertEquals(module.getId(), ModuleLayoutDbLoader.Default.getInstance().loadByLayoutId(layout.getId()).get(0)
        .getModuleId());
  }

  @Test
  public void courseAndGroupModulePages() throws Exception
  {
    TestProgram.start();
    // One nanoTime suffix makes the course id, batch uid, module ext ref and group title unique
    // for this run.
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("MP" + suffix);
    course.setBatchUid("MP" + suffix);
    course.setTitle("Module page course");
    CourseDbPersister.Default.getInstance().persist(course);
    Module module = new Module();
    module.setTitle("Course news");
    module.setExtRef("test.course.news." + suffix);
    module.setModuleTypeExtRef("html");
    module.setEnabledInd(true);
    module.setUserAddableInd(true);
    module.setInstallAvailable(true);
    ModuleManagerFactory.getInstance().saveModule(module);
    // Links the module to the group loadEveryoneModuleGroup returns, before any page is made.
    ModuleModuleGroup everyone = new ModuleModuleGroup();
    everyone.setModuleId(module.getId());
    everyone.setModuleGroupId(ModuleGroupDbLoader.Default.getInstance().loadEveryoneModuleGroup().getId());
    ModuleModuleGroupDbPersister.Default.getInstance().persist(everyone);

    CourseToc toc = new CourseToc();
    toc.setCourseId(course.getId());
    toc.setTargetType(CourseToc.Target.MODULE);
    toc.setLabel("Course home");
    toc.setIsEnabled(true);
    CourseModulePageManager mgr = CourseModulePageManagerFactory.getInstance();
    // The page is created from an unsaved menu entry; toc.getId() is read later to load the page
    // back, so createPage is expected to give the entry its id.
    CourseModulePage page = mgr.createPage(toc, true);
    addModuleAndCheck(page.getTabId(), module);
    // adding the module again keeps it on the page
    ModuleManagerFactory.getInstance().addModuleToTab(module.getExtRef(), "html", false,
                                                      TabManagerFactory.getInstance().loadById(page.getTabId()), 0, 0);
    // The first module of the default layout is still this one after the second add.
    assertEquals(module.getId(), ModuleLayoutDbLoader.Default.getInstance().loadByLayoutId(
        LayoutDbLoader.Default.getInstance().loadDefaultByTabId(page.getTabId()).getId()).get(0).getModuleId());
    CourseModulePage loaded = mgr.getPageByCourseTocId(toc.getId());
    assertEquals(page.getTabId(), loaded.getTabId());
    assertEquals("Course home", loaded.getCourseToc().getLabel());
    // The course page loads with the two-column layout family.
    assertEquals(LayoutFamily.Type.LAYOUT_2COL, loaded.getLayoutFamily().getLayoutFamilyType());
    assertEquals(CourseModulePage.OwnerType.COURSE_TOC, mgr.getPageByTabId(page.getTabId()).getOwnerType());
    // the page as a course member sees it, and the modules that can be added to course pages
    TabViewClass view = TabViewManagerFactory.getInstance().load(null, null,
                                                                 TabManagerFactory.getInstance().loadById(page.getTabId()), true);
    assertEquals(module.getId(), view.getColumnsModule().get(0).get(0).getId());
    boolean addable = false;
    // ORs each match into the flag, so it is true if any addable bean is this module.
    for (CategorizedModuleBean bean : ModuleDbLoader.Default.getInstance().loadAllAddableForUser(view.getUser().getId(), null))
    {
      addable |= module.getId().equals(bean.getModule().getId());
    }
    assertTrue(addable);

    Group group = new Group();
    group.setCourseId(course.getId());
    group.setTitle("Team " + suffix);
    GroupDbPersister.Default.getInstance().persist(group);
    // createPage sets the tab id on the group passed in, which is why the group's own getTabId
    // equals the value reloaded just before.
    GroupModulePageManagerFactory.getInstance().createPage(group);
    Id groupTabId = GroupDbLoader.Default.getInstance().loadById(group.getId()).getTabId();
    assertEquals(group.getTabId(), groupTabId);
    assertEquals("Team " + suffix, TabManagerFactory.getInstance().loadById(groupTabId).getLabel());
    addModuleAndCheck(groupTabId, module);
  }
}
