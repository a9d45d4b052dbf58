/*
 * Gives a group its own modules tab in a fixed order. First it creates a course-scoped tab
 * labelled with the group title, then it adjusts the layout family and default layout loaded for
 * that tab, and finally it stores the tab id on the group. Each later step needs the id that
 * createTab gives the tab, so the tab has to come first. Checked persistence and validation
 * failures are rethrown as an unchecked exception.
 */
package blackboard.platform.modulepage.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Group;
import blackboard.data.navigation.Tab;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.platform.modulepage.GroupModulePageManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.LayoutDbPersister;
import blackboard.portal.persist.LayoutFamilyDbLoader;
import blackboard.portal.persist.LayoutFamilyDbPersister;

/**
 * Builds group spaces the way CourseModulePageManagerImpl builds course module pages.
 */
public class GroupModulePageManagerImpl implements GroupModulePageManager
{
  @Override
  public void createPage(Group group)
  {
    try
    {
      Tab t = new Tab();
      t.setCourseId(group.getCourseId());
      t.setLabel(group.getTitle());
      t.setScope(Tab.Scope.COURSE);
      t.setType(Tab.Type.MODULES);
      TabManagerFactory.getInstance().createTab(t);
      // Loads by the id that createTab has just set on t, so this must not move above createTab.
      LayoutFamily lf = LayoutFamilyDbLoader.Default.getInstance().loadByTabId(t.getId());
      // The family is made non-customizable and set to two columns before it is saved.
      lf.setCustomizableInd(false);
      lf.setLayoutFamilyType(LayoutFamily.Type.LAYOUT_2COL);
      LayoutFamilyDbPersister.Default.getInstance().persist(lf);
      Layout layout = LayoutDbLoader.Default.getInstance().loadDefaultByTabId(t.getId());
      // Both content columns get the same default two-column width.
      layout.setContentColumn1(Layout.DEFAULT_2_COLUMN_WIDTH);
      layout.setContentColumn2(Layout.DEFAULT_2_COLUMN_WIDTH);
      LayoutDbPersister.Default.getInstance().persist(layout);
      // The group is saved last, so it only gets a tab id after the tab, family and layout have
      // been written.
      group.setTabId(t.getId());
      GroupDAO.get().persist(group);
    }
    catch (PersistenceException | ValidationException e)
    {
      // Rethrown unchecked because the interface method declares no exceptions.
      throw new PersistenceRuntimeException(e);
    }
  }
}
