package blackboard.platform.social.profile;

import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

/**
 * Single extension point for user profile behaviour; the factory uses only one registered
 * implementation.
 */
@PublicAPI(visibility = Visibility.Private, volatility = Volatility.Stable, rationale = "The profile provider extension point is not public as Blackboard is expected to be the sole provider any implementation.")
public interface ProfileProvider
{
  /**
   * Is this profile provider available for the specified user?
   * This would normally be a permissions check. For example, "Can this user actually view the courses?"
   * Note: actually if this feature is enabled by a feature gate or is only allowed for certain
   * roles, those checks could also be added to this method.
   */
  public boolean isAvailableForUser(User user);
  
  /**
   * Get the unique user profile id based on a specific Blackboard user.
   * @return the unique user profile id
   */
  public String getProfileId(User user);
  
  /**
   * Customizable text to display for the profile access link for the specified user.
   * @return the link title text
   */
  public String getProfileAccessLinkTitleText(User user);

  /**
   * Get the profile avatar URL for a user in the context of that user. This will typically 
   * go out and fetch the avatar of the user via an API. 
   * 
   * @param user The user you're getting the avatar for
   * 
   * @return the avatar URL, or an empty value when the avatar can not be found.
   */
  public String getAvatarUrl(User user);

  /**
   * Handle profile cards rendering in page.
   */
  public void handleProfileCardsRenderingInPage();

  /**
   * Handle profile access link in page.
   */
  public void handleProfileAccessLinkageInPage();

  /**
   * Whether the given profile URI is valid for the user.
   */
  public boolean isValidProfileUri(String userProfileUri, User gradebookUser);

}
