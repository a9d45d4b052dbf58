/*
 * Carries one tab for the tab bar. The tab itself is fixed at construction, while the title, link,
 * active flag and customizable flag are filled in afterwards through setters.
 */
package blackboard.portal.view;

import blackboard.data.navigation.Tab;

/**
 * A tab as shown in the tab bar: its title, link and state.
 */
public class TabBean
{
  private Tab _tab;
  private String _tabTitle;
  private String _url;
  /**
   * Both flags start false, and the title and link start null until their setters are called.
   */
  private boolean _isActive;
  private boolean _customizable;

  public TabBean(Tab tab)
  {
    _tab = tab;
  }

  public Tab getTab()
  {
    return _tab;
  }

  public String getTabTitle()
  {
    return _tabTitle;
  }

  public void setTabTitle(String tabTitle)
  {
    _tabTitle = tabTitle;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public boolean getIsActive()
  {
    return _isActive;
  }

  public void setIsActive(boolean isActive)
  {
    _isActive = isActive;
  }

  public boolean isCustomizable()
  {
    return _customizable;
  }

  public void setCustomizable(boolean customizable)
  {
    _customizable = customizable;
  }
}
