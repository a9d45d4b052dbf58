package blackboard.data.coursemap;

import blackboard.data.content.Link;
import blackboard.data.navigation.NavigationItemControl;

/**
 * Map tree item for a course tool (navigation item).
 */
public class NavigationMapItem extends MapItem
{
  private final NavigationItemControl _nic;

  public NavigationMapItem(final NavigationItemControl nic, final String label, final String iconUrl,
      final String viewUrl, final boolean isAvailable)
  {
    super(label, iconUrl, viewUrl, null, isAvailable, false);
    _nic = nic;
    // Marks the item as linking to a tool by its navigation item's id, so nic and its navigation
    // item must be non-null.
    setLinkInfo(Link.ReferredToType.TOOL, nic.getNavigationItem().getId());
  }

  public NavigationItemControl getNavigationItemControl()
  {
    return _nic;
  }
}
