package blackboard.data.navigation;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

import java.net.URI;

/**
 * This extension manages a global nav menu section, which is a single-page web application
 * that is viewable on the frontend.
 */
@PublicAPI(visibility = Visibility.Private, volatility = Volatility.Evolving, rationale = "Under development.")
public interface GlobalNavMenuSection
{
  public static final String EXTENSION_NAMESPACE = "blackboard.platform.navigation";

  /**
   * Evaluates to "blackboard.platform.navigation.globalNavMenuSection"; it shares its namespace
   * with the rail extension point.
   */
  public static final String EXTENSION_POINT = EXTENSION_NAMESPACE + '.' + "globalNavMenuSection";

  /**
   * Provides all of the necessary information to render this section.
   *
   * @return GlobalNavMenuSectionProfile
   */
  public GlobalNavMenuSectionProfile getSectionProfile();

  /**
   * Called when the global navigation menu is visible.
   * The URI should be a URL to the single-page web application which must be implemented to render a left
   * hand rail menu and the entirety of the content region.
   *
   * @return URI a GlobalNavMenu-compatible single-page web application URL
   */
  public URI getSectionURI();

  /**
   * Called to determine whether the section should be available for the given user.
   *
   * @param userId Id The id of the user to check
   * @return true if data should be gathered, false to skip
   */
  public boolean isAvailable(Id userId);

  /**
   * Called when the global navigation menu is visible such that this extension can perform
   * any tasks necessary in order to render the section successfully (such as fetching any
   * necessary data).
   * Should be implemented such that IO operations occur on a background thread.
   *
   * Only valid if the isAvailable method returns true.
   */
  public void setupSection();
}
