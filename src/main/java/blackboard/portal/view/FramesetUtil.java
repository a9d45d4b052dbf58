package blackboard.portal.view;

import blackboard.data.navigation.Tab;
import blackboard.portal.servlet.TabPortalRequestContext.PortalUrlQueryKey;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.util.UrlUtil;

/**
 * Builds the portal URLs that show a page inside the tab frame set.
 */
public class FramesetUtil
{
  private FramesetUtil()
  {
  }

  /**
   * The default tab of the user in context.
   */
  public static String getDefaultTabUrl()
  {
    return TabPortalRequestContext.getDefaultTabUrl();
  }

  /**
   * The given page shown under the default tab of the user in context.
   */
  public static String getDefaultTabUrl(String url)
  {
    // The page travels in the forwardUrl parameter of the default tab URL.
    return UrlUtil.addParameterToUrl(getDefaultTabUrl(), PortalUrlQueryKey.forwardUrl.name(), url, true);
  }

  /**
   * The given page shown under the tab of the given tab group.
   */
  public static String getTabTabGroupIdUrl(String tabTabGroupId, String url)
  {
    return TabPortalRequestContext.getRootRelativeUrl(tabTabGroupId, "", url);
  }

  /**
   * The given page shown under the tab of the given type (e.g. courses); under the default tab
   * when the type is null.
   */
  public static String getTabGroupUrl(Tab.TabType tabGroup, String url)
  {
    // A null type falls back to the default tab rather than failing.
    if (tabGroup == null)
    {
      return getDefaultTabUrl(url);
    }
    // No tab id is passed here. The tab is named only by the tab_group parameter, which holds the
    // enum constant's name.
    return UrlUtil.addParameterToUrl(TabPortalRequestContext.getRootRelativeUrl("", "", url),
                                     PortalUrlQueryKey.tab_group.name(), tabGroup.name(), false);
  }
}
