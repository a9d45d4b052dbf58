/*
 * Carries one module tab's default layout as plain values: the tab id, percent strings, a style,
 * header and footer modules, and two Integer-keyed maps. It is filled through the constructor and
 * passed whole to TabManager.updateDefaultLayout, which persists it; setters let a caller change
 * single values before that call.
 */
package blackboard.platform.navigation.tab;

import blackboard.persist.Id;

import java.util.Map;

/**
 * A bean object that holds all the default layout data of a module tab.
 */
public class ModuleTabDefaultLayoutBean
{
  private Id _tabId;
  /**
   * Percent values are held as the strings given, with no parsing or range check, so a non-numeric
   * or out-of-range value passes through unchanged.
   */
  private String _radioPercent;
  private String _columnOnePercent;
  private String _columnTwoPercent;
  private String _columnThreePercent;
  private String _uiStyle;
  private String _headerModule;
  private String _footerModule;
  /**
   * Maps each Integer key to the Id of a pinned module; nothing here checks the map for null or
   * for its keys.
   */
  private Map<Integer, Id> _pinnedModules;
  private Map<Integer, String> _columnData;

  public ModuleTabDefaultLayoutBean(Id tabId, String radioPercent, String columnOnePercent,
                                    String columnTwoPercent, String columnThreePercent,
                                    String uiStyle, String headerModule, String footerModule,
                                    Map<Integer, Id> pinnedModules, Map<Integer, String> columnData)
  {
    // The constructor accepts null for every argument and applies no defaults.
    _tabId = tabId;
    _radioPercent = radioPercent;
    _columnOnePercent = columnOnePercent;
    _columnTwoPercent = columnTwoPercent;
    _columnThreePercent = columnThreePercent;
    _uiStyle = uiStyle;
    _headerModule = headerModule;
    _footerModule = footerModule;
    // Both maps are kept by reference, not copied, so later changes the caller makes to them show
    // through this bean and its getters.
    _pinnedModules = pinnedModules;
    _columnData = columnData;
  }

  public Id getTabId()
  {
    return _tabId;
  }

  public void setTabId(Id tabId)
  {
    _tabId = tabId;
  }

  public String getRadioPercent()
  {
    return _radioPercent;
  }

  public void setRadioPercent(String radioPercent)
  {
    _radioPercent = radioPercent;
  }

  public String getColumnOnePercent()
  {
    return _columnOnePercent;
  }

  public void setColumnOnePercent(String columnOnePercent)
  {
    _columnOnePercent = columnOnePercent;
  }

  public String getColumnTwoPercent()
  {
    return _columnTwoPercent;
  }

  public void setColumnTwoPercent(String columnTwoPercent)
  {
    _columnTwoPercent = columnTwoPercent;
  }

  public String getColumnThreePercent()
  {
    return _columnThreePercent;
  }

  public void setColumnThreePercent(String columnThreePercent)
  {
    _columnThreePercent = columnThreePercent;
  }

  public String getUiStyle()
  {
    return _uiStyle;
  }

  public void setUiStyle(String uiStyle)
  {
    _uiStyle = uiStyle;
  }

  public String getHeaderModule()
  {
    return _headerModule;
  }

  public void setHeaderModule(String headerModule)
  {
    _headerModule = headerModule;
  }

  public String getFooterModule()
  {
    return _footerModule;
  }

  public void setFooterModule(String footerModule)
  {
    _footerModule = footerModule;
  }

  public Map<Integer, Id> getPinnedModules()
  {
    return _pinnedModules;
  }

  public void setPinnedModules(Map<Integer, Id> pinnedModules)
  {
    _pinnedModules = pinnedModules;
  }

  public Map<Integer, String> getColumnData()
  {
    return _columnData;
  }

  public void setColumnData(Map<Integer, String> columnData)
  {
    // Replaces the map reference outright; entries of the old map are not merged in.
    _columnData = columnData;
  }
}
