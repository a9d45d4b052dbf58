/*
 * Drives portal modules through their manager, persisters and loaders against the started program,
 * then checks what is read back. Each module gets an ext ref made unique by a nanosecond suffix.
 * Depending on the test, it is then linked to the everyone module group, placed on a new modules
 * tab's default layout, given an administrator, or given extra-info records (its view contents,
 * optionally in a named folder). The last test uses no database: it round-trips ExtraInfo through
 * its external string form.
 */
package blackboard.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.platform.module.TabModuleLayoutManagerFactory;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.portal.data.ExtraInfo;
import blackboard.portal.data.Layout;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.LayoutDbPersister;
import blackboard.portal.persist.ModuleAdminDbPersister;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleLayoutDbLoader;
import blackboard.portal.persist.ModuleLayoutDbPersister;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;
import blackboard.portal.persist.PortalExtraInfoDbLoader;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.portal.view.TabViewClass;
import blackboard.portal.view.service.TabViewManagerFactory;
import blackboard.platform.module.ModuleManagerFactory;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.servlet.PortalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A portal module is saved through the module manager, and the contents its view shows (its
 * extra info) are kept and read back.
 */
public class PortalModuleTest
{
  @Test
  public void moduleSavedAndViewContentsKept() throws Exception
  {
    TestProgram.start();
    // The module is looked up by this ext ref later, so the ref carries a nanosecond suffix to be
    // unique for each run.
    String extRef = "test.campus.news." + System.nanoTime();
    Module module = new Module();
    module.setTitle("Campus news");
    module.setExtRef(extRef);
    module.setModuleTypeExtRef("html");
    module.setEnabledInd(true);
    ModuleManagerFactory.getInstance().saveModule(module);

    // The loaded record is filled with a body value and saved. The check below reads the body back
    // from a fresh load by the reloaded module's id.
    PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(module.getId(), null);
    pei.getExtraInfo().setValue("body", "<p>Hello</p>");
    PortalUtil.savePortalExtraInfo(pei);

    Module loaded = ModuleDbLoader.Default.getInstance().loadByExtRef(extRef);
    assertEquals("Campus news", loaded.getPersistentTitle());
    assertEquals("<p>Hello</p>", PortalUtil.loadPortalExtraInfo(loaded.getId(), null).getExtraInfo().getValue("body"));
  }

  /**
   * A module shown to everyone, on a new modules tab, is in the tab's view of a user without a layout
   * of their own; customizing gives the user their own copy of the layout, and the module is among
   * those the administrator manages.
   */
  @Test
  public void tabViewAndOwnLayoutOfAUser() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Module module = new Module();
    module.setTitle("Tab news " + suffix);
    module.setExtRef("test.tab.news." + suffix);
    module.setModuleTypeExtRef("html");
    module.setEnabledInd(true);
    ModuleManagerFactory.getInstance().saveModule(module);
    ModuleModuleGroup everyone = new ModuleModuleGroup();
    everyone.setModuleId(module.getId());
    everyone.setModuleGroupId(ModuleGroupDbLoader.Default.getInstance().loadEveryoneModuleGroup().getId());
    ModuleModuleGroupDbPersister.Default.getInstance().persist(everyone);
    Tab tab = new Tab();
    tab.setLabel("Tab " + suffix);
    tab.setType(Tab.Type.MODULES);
    tab.setIsEnabled(true);
    TabManagerFactory.getInstance().createTab(tab);
    // Creating the tab gives it a default layout, loaded here by tab id. addModule then places the
    // module in that layout, with the column list starting as one empty column.
    Layout layout = LayoutDbLoader.Default.getInstance().loadDefaultByTabId(tab.getId());
    List<List<Module>> columns = new ArrayList<List<Module>>();
    columns.add(new ArrayList<Module>());
    TabModuleLayoutManagerFactory.getInstance().addModule(layout, tab, module.getId(), columns);

    TabViewClass view = TabViewManagerFactory.getInstance().load(null, null, tab, true);
    // The new tab holds no other module, so the one just added must be first in the first column.
    assertEquals(module.getId(), view.getColumnsModule().get(0).get(0).getId());
    // The view's request context gives out a customizable layout. It must not be the default
    // layout, and it must already hold the module copied from the default one.
    Layout own = ((TabPortalRequestContext) view.getPortalRequestContext()).getCustomizableLayout();
    assertFalse(own.isDefaultLayout());
    assertEquals(module.getId(), ModuleLayoutDbLoader.Default.getInstance().loadByLayoutId(own.getId()).get(0).getModuleId());
    boolean managed = false;
    // The whole list is scanned for the module's id rather than checked by position, since the
    // user may manage other modules too.
    for (CategorizedModuleBean bean : ModuleManagerFactory.getInstance().loadAllForUser(view.getUser().getId()))
    {
      managed |= module.getId().equals(bean.getModule().getId());
    }
    assertTrue(managed);
  }

  @Test
  public void moduleLayoutReadBackWithItsLayoutId() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Module module = new Module();
    module.setTitle("Placed " + suffix);
    module.setExtRef("test.placed." + suffix);
    module.setModuleTypeExtRef("html");
    ModuleManagerFactory.getInstance().saveModule(module);
    Tab tab = new Tab();
    tab.setLabel("Tab " + suffix);
    tab.setType(Tab.Type.MODULES);
    TabManagerFactory.getInstance().createTab(tab);
    // The new tab's default layout supplies a real layout id for the placement.
    Layout layout = LayoutDbLoader.Default.getInstance().loadDefaultByTabId(tab.getId());
    ModuleLayout placed = new ModuleLayout();
    placed.setModuleId(module.getId());
    placed.setLayoutId(layout.getId());
    ModuleLayoutDbPersister.Default.getInstance().persist(placed);
    // The loaded placement must carry the layout id it was saved with, not only be found by it.
    assertEquals(layout.getId(), ModuleLayoutDbLoader.Default.getInstance().loadByLayoutId(layout.getId()).get(0).getLayoutId());
  }

  /**
   * A user made administrator of a module manages it (module administrators are saved by the module manager only
   * behind the portal's licence check, so here through their persister), and a new layout of the user is offered the
   * modules of the module groups given to it that it does not show yet.
   */
  @Test
  public void moduleAdministratorAndModulesOfferedToANewLayout() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Module module = new Module();
    module.setTitle("Offered " + suffix);
    module.setExtRef("test.offered." + suffix);
    module.setModuleTypeExtRef("html");
    module.setEnabledInd(true);
    module.setInstallAvailable(true);
    module.setUserAddableInd(true);
    ModuleManagerFactory.getInstance().saveModule(module);
    ModuleModuleGroup everyone = new ModuleModuleGroup();
    everyone.setModuleId(module.getId());
    everyone.setModuleGroupId(ModuleGroupDbLoader.Default.getInstance().loadEveryoneModuleGroup().getId());
    ModuleModuleGroupDbPersister.Default.getInstance().persist(everyone);
    User user = new User();
    user.setUserName("module-admin-" + suffix);
    user.setBatchUid("module-admin-" + suffix);
    user.setGivenName("Module");
    user.setFamilyName("Admin");
    UserDbPersister.Default.getInstance().persist(user);

    ModuleAdmin admin = new ModuleAdmin();
    admin.setModuleId(module.getId());
    admin.setUserId(user.getId());
    ModuleAdminDbPersister.Default.getInstance().persist(admin);
    List<Id> managed = new ArrayList<Id>();
    for (CategorizedModuleBean bean : ModuleManagerFactory.getInstance().loadAllForUser(user.getId()))
    {
      managed.add(bean.getModule().getId());
    }
    // The list must contain exactly this module, since the freshly created user administers
    // nothing else.
    assertEquals(Collections.singletonList(module.getId()), managed);

    Layout layout = new Layout();
    layout.setUserId(user.getId());
    layout.setLayoutType(Layout.Type.USER);
    LayoutDbPersister.Default.getInstance().persist(layout);
    assertEquals(user.getId(), LayoutDbLoader.Default.getInstance().loadById(layout.getId()).getUserId());
    // The link between the layout and the everyone group is inserted with plain SQL, its key drawn
    // from the layout_module_group_seq sequence.
    new JdbcQueryHelper("INSERT INTO layout_module_group (pk1, layout_pk1, module_group_pk1)"
                        + " VALUES (nextval('layout_module_group_seq'), ?, ?)")
        .setId(1, layout.getId()).setId(2, everyone.getModuleGroupId()).executeUpdate();
    boolean offered = false;
    // The module should be offered because its group is given to the layout, and the new layout
    // shows no modules yet; it was saved enabled, installable and user-addable.
    for (Module m : ModuleDbLoader.Default.getInstance().loadUnselectedByLayoutId(layout.getId()))
    {
      offered |= module.getId().equals(m.getId());
    }
    assertTrue(offered);
  }

  @Test
  public void moduleWithoutCategoryHasItsBean() throws Exception
  {
    TestProgram.start();
    Module module = new Module();
    module.setTitle("Uncategorized");
    module.setExtRef("test.uncategorized." + System.nanoTime());
    module.setModuleTypeExtRef("html");
    ModuleManagerFactory.getInstance().saveModule(module);

    // The module was saved with no category, and the bean is still expected to carry it.
    CategorizedModuleBean bean = ModuleManagerFactory.getInstance().loadModuleCategoryByModuleId(module.getId());
    assertEquals(module.getId(), bean.getModule().getId());
  }

  @Test
  public void folderRecordNotTakenFromTheModuleCache() throws Exception
  {
    TestProgram.start();
    Module module = new Module();
    module.setTitle("Folders");
    module.setExtRef("test.folders." + System.nanoTime());
    module.setModuleTypeExtRef("html");
    ModuleManagerFactory.getInstance().saveModule(module);
    // The third argument names a folder, so this record is separate from the module's plain record
    // loaded further down.
    PortalExtraInfo folder = PortalUtil.loadPortalExtraInfo(module.getId(), null, "inbox");
    folder.getExtraInfo().setValue("body", "in the folder");
    PortalUtil.savePortalExtraInfo(folder);

    PortalExtraInfoDbLoader loader = PortalExtraInfoDbLoader.Default.getInstance();
    // The plain record is loaded first, so a lookup keyed by module alone would return it; the
    // folder read below must still give the inbox record's body.
    PortalUtil.loadPortalExtraInfo(module.getId(), null);
    assertEquals("in the folder", loader.loadByCompositeId(module.getId(), null, "inbox").getExtraInfo().getValue("body"));
  }

  @Test
  public void objectValuesReadBackOnlyForValueClasses() throws Exception
  {
    // No TestProgram.start here: ExtraInfo is built and serialized entirely in memory.
    ExtraInfo extraInfo = new ExtraInfo();
    extraInfo.setObjectValue("count", Integer.valueOf(3));
    extraInfo.setObjectValue("file", new File("notes.txt"));

    ExtraInfo read = ExtraInfo.fromExternalString(extraInfo.toExternalString());
    assertEquals(Integer.valueOf(3), read.getObjectValue("count"));
    assertNull(read.getObjectValue("file"));
  }
}
