package blackboard.data.navigation;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

import java.util.List;

/**
 * This extension manages a series of 'shortcuts' (i.e. links) within the
 * default global nav menu.
 */
@PublicAPI(visibility = Visibility.Private, volatility = Volatility.Evolving, rationale = "Under development.")
public interface GlobalNavMenuRail
{
  public static final String EXTENSION_NAMESPACE = "blackboard.platform.navigation";

  /**
   * Evaluates to "blackboard.platform.navigation.globalNavMenuRail".
   */
  public static final String EXTENSION_POINT = EXTENSION_NAMESPACE + '.' + "globalNavMenuRail";

  /**
   * Called to determine whether the shortcuts should be available for the given user.
   *
   * @param userId Id The id of the user to check
   * @return true if data should be gathered, false to skip
   */
  public boolean isAvailable(Id userId);

  /**
   * Called when the global navigation menu is visible.
   * Should be implemented such that IO operations occur on a background thread.
   *
   * Only valid if the isAvailable method returns true.
   *
   * @param userId The id of the user to setup the section for
   * @return A list of shortcuts to display within the rail. May return an empty list, but never null
   */
  public List<GlobalNavMenuShortcut> getShortcuts(Id userId);

  /**
   * Called when the global navigation menu is visible.
   * Should be implemented such that IO operations occur on a background thread.
   *
   * Only valid if the isAvailable method returns true.
   */
  public void setup();
}
