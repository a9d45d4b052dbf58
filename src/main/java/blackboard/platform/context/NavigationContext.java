package blackboard.platform.context;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.platform.workctx.WorkContextInfo;

import java.util.List;

/**
 * The navigation part of a context: where in the user interface the request was made.
 */
public interface NavigationContext
{
  /**
   * Navigation items of the request; the work context and tab ids follow.
   */
  List<NavigationItem> getNavigationBridgeList();

  WorkContextInfo getWorkContext();

  Id getTabId();

  Id getTabTabGroupId();
}
