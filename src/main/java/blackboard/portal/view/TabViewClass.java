/*
 * Holds everything a tab page renders for one user: the tab, the system and personal tab beans for
 * the bar, the layout and its family, the header, footer and column-top modules with their types,
 * and the modules placed in each column. It does no work itself; a builder fills it through
 * setters and the view reads it back through getters. Every reference starts null and both flags
 * start false until set. Collections and arrays are kept as passed, not copied.
 */
package blackboard.portal.view;

import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleType;
import blackboard.portal.servlet.PortalRequestContext;

import java.util.List;

/**
 * What a portal tab shows to a user: the tab and its siblings, its layout and the modules in each column.
 */
public class TabViewClass
{
  private User _user;
  private Tab _tab;
  /**
   * Kept apart from the personal tab beans; neither list is filtered or checked here.
   */
  private List<TabBean> _systemTabBeans;
  private List<TabBean> _personalTabBeans;
  private Layout _layout;
  private LayoutFamily _layoutFamily;
  private Module _headerModule;
  private ModuleType _headerModuleType;
  private Module _footerModule;
  private ModuleType _footerModuleType;
  /**
   * Arrays of column-top modules and their types. Nothing here keeps the two the same length, so
   * code that reads them together by position must set them consistently.
   */
  private Module[] _columnTopModules;
  private ModuleType[] _columnTopModuleTypes;
  /**
   * Nested column by column: the outer list is per column and each inner list holds that column's
   * entries. _columnsModule and _columnsModuleType are nested the same way.
   */
  private List<List<ModuleLayout>> _layoutColumns;
  private List<List<Module>> _columnsModule;
  private List<List<ModuleType>> _columnsModuleType;
  /**
   * Set independently of the request context's own customizable indicator; this class does not
   * derive one from the other.
   */
  private boolean _isCustomizable;
  private boolean _isDelegatedAdmin;
  /**
   * Gives readers of this object the viewer, layout and customization state of the request it was
   * built for.
   */
  private PortalRequestContext _portalRequestContext;

  public User getUser()
  {
    return _user;
  }

  public void setUser(User user)
  {
    _user = user;
  }

  public Tab getTab()
  {
    return _tab;
  }

  public void setTab(Tab tab)
  {
    _tab = tab;
  }

  public List<TabBean> getSystemTabBeans()
  {
    return _systemTabBeans;
  }

  public void setSystemTabBeans(List<TabBean> systemTabBeans)
  {
    _systemTabBeans = systemTabBeans;
  }

  public List<TabBean> getPersonalTabBeans()
  {
    return _personalTabBeans;
  }

  public void setPersonalTabBeans(List<TabBean> personalTabBeans)
  {
    _personalTabBeans = personalTabBeans;
  }

  public Layout getLayout()
  {
    return _layout;
  }

  public void setLayout(Layout layout)
  {
    _layout = layout;
  }

  public LayoutFamily getLayoutFamily()
  {
    return _layoutFamily;
  }

  public void setLayoutFamily(LayoutFamily layoutFamily)
  {
    _layoutFamily = layoutFamily;
  }

  public Module getHeaderModule()
  {
    return _headerModule;
  }

  public void setHeaderModule(Module headerModule)
  {
    _headerModule = headerModule;
  }

  public ModuleType getHeaderModuleType()
  {
    return _headerModuleType;
  }

  public void setHeaderModuleType(ModuleType headerModuleType)
  {
    _headerModuleType = headerModuleType;
  }

  public Module getFooterModule()
  {
    return _footerModule;
  }

  public void setFooterModule(Module footerModule)
  {
    _footerModule = footerModule;
  }

  public ModuleType getFooterModuleType()
  {
    return _footerModuleType;
  }

  public void setFooterModuleType(ModuleType footerModuleType)
  {
    _footerModuleType = footerModuleType;
  }

  public Module[] getColumnTopModules()
  {
    return _columnTopModules;
  }

  public void setColumnTopModules(Module[] columnTopModules)
  {
    _columnTopModules = columnTopModules;
  }

  public ModuleType[] getColumnTopModuleTypes()
  {
    return _columnTopModuleTypes;
  }

  public void setColumnTopModuleTypes(ModuleType[] columnTopModuleTypes)
  {
    _columnTopModuleTypes = columnTopModuleTypes;
  }

  public List<List<ModuleLayout>> getLayoutColumns()
  {
    return _layoutColumns;
  }

  public void setLayoutColumns(List<List<ModuleLayout>> layoutColumns)
  {
    _layoutColumns = layoutColumns;
  }

  public List<List<Module>> getColumnsModule()
  {
    return _columnsModule;
  }

  public void setColumnsModule(List<List<Module>> columnsModule)
  {
    _columnsModule = columnsModule;
  }

  public List<List<ModuleType>> getColumnsModuleType()
  {
    return _columnsModuleType;
  }

  public void setColumnsModuleType(List<List<ModuleType>> columnsModuleType)
  {
    _columnsModuleType = columnsModuleType;
  }

  public boolean getIsCustomizable()
  {
    return _isCustomizable;
  }

  public void setIsCustomizable(boolean isCustomizable)
  {
    _isCustomizable = isCustomizable;
  }

  public boolean getIsDelegatedAdmin()
  {
    return _isDelegatedAdmin;
  }

  public void setIsDelegatedAdmin(boolean isDelegatedAdmin)
  {
    _isDelegatedAdmin = isDelegatedAdmin;
  }

  public PortalRequestContext getPortalRequestContext()
  {
    return _portalRequestContext;
  }

  public void setPortalRequestContext(PortalRequestContext portalRequestContext)
  {
    _portalRequestContext = portalRequestContext;
  }
}
