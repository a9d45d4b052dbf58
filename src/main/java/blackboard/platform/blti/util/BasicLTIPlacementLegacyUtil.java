/*
 * Decides whether a navigation item that points at an LTI placement must open in a new window.
 */
package blackboard.platform.blti.util;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.util.HostUtil;
import blackboard.util.StringUtil;

public class BasicLTIPlacementLegacyUtil
{
  public static boolean getPlacementNewWindowOverrideByNavigationItem(NavigationItem ni)
  {
    // The prefix is matched case-insensitively at index 0. Its 15 characters are then cut off, so
    // "blti-placement-abc" yields the handle "abc".
    if(!StringUtil.isEmpty(ni.getApplication()) && StringUtil.indexOfIgnoreCase(ni.getApplication(), "blti-placement-") == 0)
    {
      // strip the "blti-placement-" prefix
      String placementHandle = ni.getApplication().substring(15);
    
      if(!StringUtil.isEmpty(placementHandle))
      {
        try
        {
          BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadByHandle(placementHandle); 
          // The result is true when the placement asks for a new window or its URL cannot be shown
          // in a frame.
          return placement.isLaunchNewWindow() || !HostUtil.canBeOpenedInFrame(placement.getUrl(), false);
        }
        catch (KeyNotFoundException knfe)
        {
          // An unknown handle means no override.
          return false;
        }
      }
    }
    return false;
  }
}
