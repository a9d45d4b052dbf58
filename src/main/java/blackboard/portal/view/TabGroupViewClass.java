/*
 * Gathers the data the top frame renders: branding, user, the tab group beans on offer, the active
 * group and a licence message. It is a plain holder; every field starts null and is filled through
 * its setter.
 */
package blackboard.portal.view;

import blackboard.data.navigation.TabGroup;
import blackboard.data.user.User;
import blackboard.portal.data.PortalBranding;

import java.util.List;

/**
 * What the top frame shows: the brand, the tab groups and the active one.
 */
public class TabGroupViewClass
{
  private PortalBranding _pb;
  private User _user;
  /**
   * The list is stored and returned as passed, not copied, so changes a caller makes to it
   * afterwards are seen by every reader.
   */
  private List<TabGroupBean> _availableGroupBeans;
  private TabGroup _activeTabGroup;
  private String _licenseMessage;

  public PortalBranding getPb()
  {
    return _pb;
  }

  public void setPb(PortalBranding pb)
  {
    _pb = pb;
  }

  public User getUser()
  {
    return _user;
  }

  public void setUser(User user)
  {
    _user = user;
  }

  public List<TabGroupBean> getAvailableGroupBeans()
  {
    return _availableGroupBeans;
  }

  public void setAvailableGroupBeans(List<TabGroupBean> availableGroupBeans)
  {
    _availableGroupBeans = availableGroupBeans;
  }

  public TabGroup getActiveTabGroup()
  {
    return _activeTabGroup;
  }

  public void setActiveTabGroup(TabGroup activeTabGroup)
  {
    _activeTabGroup = activeTabGroup;
  }

  public String getLicenseMessage()
  {
    return _licenseMessage;
  }

  public void setLicenseMessage(String licenseMessage)
  {
    _licenseMessage = licenseMessage;
  }
}
