package blackboard.data.coursemap;

import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItemControl;

/**
 * Map tree MapItem implementation for NavigationItem.
 */
public class NavigationTocItem extends CourseTocItem
{
  private final NavigationItemControl _nic;

  /**
   * Constructor
   * 
   * @param toc
   * @param nic
   * @param iconUrl
   * @param viewUrl
   * @param editUrl
   * @param isAvailable
   * @param isOpenInParentWindow
   */
  public NavigationTocItem(CourseToc toc, NavigationItemControl nic, String iconUrl, String viewUrl, String editUrl,
      boolean isAvailable, boolean isOpenInParentWindow)
  {
    super(toc, iconUrl, viewUrl, editUrl, isAvailable, isOpenInParentWindow);
    _nic = nic;
    // Links to the navigation item's id, which getTreeIconForLink later loads for TOOL links.
    setLinkInfo(Link.ReferredToType.TOOL, _nic.getNavigationItem().getId());
  }

  /**
   * @return navigation item control
   */
  public NavigationItemControl getNavigationItemControl()
  {
    return _nic;
  }

}
