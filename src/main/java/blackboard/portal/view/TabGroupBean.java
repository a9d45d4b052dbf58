package blackboard.portal.view;

import blackboard.data.navigation.TabGroup;

/**
 * A tab group as shown in the top frame: the group, its link and whether it is the active one.
 */
public class TabGroupBean
{
  /**
   * Every field starts null or false and is filled only through its setter; nothing here checks
   * the values.
   */
  private TabGroup _tabGroup;
  private String _url;
  private boolean _active;

  public TabGroup getTabGroup()
  {
    return _tabGroup;
  }

  public void setTabGroup(TabGroup tabGroup)
  {
    _tabGroup = tabGroup;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public boolean isActive()
  {
    return _active;
  }

  public void setActive(boolean active)
  {
    _active = active;
  }
}
