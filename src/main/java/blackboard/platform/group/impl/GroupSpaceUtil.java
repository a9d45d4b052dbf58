/*
 * Helpers that read a course group's UI style and tool set. getUIStyle loads the default layout
 * for the group's tab and returns its UI style. getAvailableGroupTools keeps the navigation items
 * under the "agroup" control whose application matches one of the group's available tools and that
 * the current user can open. isAvailable asks the tool DAO whether a tool record exists for the
 * group. The first two methods log a failure and rethrow it as PersistenceRuntimeException.
 */
package blackboard.platform.group.impl;

import blackboard.base.GenericFieldComparator;
import blackboard.data.course.AvailableGroupTool;
import blackboard.data.course.Group;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.AvailableGroupToolDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.portal.data.Layout;
import blackboard.portal.persist.LayoutDbLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupSpaceUtil
{
  public static String getUIStyle(Group group)
  {
    // Stays null when the tab id is missing or unset, so a group without a tab yields null rather
    // than an error.
    String result = null;

    if (group == null)
    {
      return null;
    }

    try
    {
      if (group.getTabId() != null && group.getTabId().isSet())
      {
        Layout layout = LayoutDbLoader.Default.getInstance().loadDefaultByTabId(group.getTabId());
        result = layout.getUIStyle();
      }

      return result;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load Group Space LayoutUIStyle", e);
      throw new PersistenceRuntimeException("Could not load Group Space LayoutUIStyle", e);
    }
  }

  public static List<NavigationItemControl> getAvailableGroupTools(Group group)
  {
    List<NavigationItemControl> returnList = new ArrayList<NavigationItemControl>();
    try
    {
      List<AvailableGroupTool> tools = group.getAvailableTools();

      NavigationItemControl nic = NavigationItemControl.createInstance("agroup");
      nic.loadParent();
      List<NavigationItemControl> navItems = nic.loadChildren();

      for (NavigationItemControl childNic : navItems)
      {
        for (AvailableGroupTool tool : tools)
        {
          if (childNic.getNavigationItem().getApplication().equals(tool.getApplicationHandle()))
          {
            // An item whose application matches a tool is still dropped unless the current user
            // has access to it.
            if (childNic.userHasAccess())
            {
              returnList.add(childNic);
            }
          }
        }
      }

      // Sorts the kept items by the value their getCachedDisplayLabel method returns.
      Collections.sort(returnList, new GenericFieldComparator("getCachedDisplayLabel",
          NavigationItemControl.class));

      return returnList;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error calculating available group tools", e);
      throw new PersistenceRuntimeException("Error calculating available group tools", e);
    }
  }

  /**
   * Determine if a tool is available in a group
   * @param group
   * @param toolApplicationName
   * @return boolean True if the AvailableGroupTool exists
   */
  public static boolean isAvailable(Group group, String toolApplicationName)
  {
    AvailableGroupToolDAO toolDAO = AvailableGroupToolDAO.get();

    // The result is true exactly when the DAO returns a record. A null group fails here unwrapped.
    AvailableGroupTool agt = toolDAO.loadByGroupIdAndApplication(group.getId(), toolApplicationName);

    if (null != agt)
      return true;

    return false;
  }
}
