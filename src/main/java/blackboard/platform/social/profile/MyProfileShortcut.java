/*
 * Captures at construction what the page needs for one user's My Profile shortcut: whether to show
 * it, the profile id, the link text and the avatar URL. All four come from the provider the
 * factory returns. An empty avatar URL is replaced with a default avatar image served from the
 * CDN.
 */
package blackboard.platform.social.profile;

import blackboard.data.user.User;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CdnUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

/**
 * The POJO that is used to pass information about the My Profile shortcut between the business layer and presentation layer.
 * 
 */
public class MyProfileShortcut 
{

  private boolean _showProfileShortcut = false;
  private String  _userProfileId       = "";
  private String  _profileAccessText   = "";
  private String  _profileAvatarURL    = "";

  public MyProfileShortcut(final User user)
  {
    final ProfileProvider profileProvider = ProfileProviderFactory.getInstance();

    // A failure in any provider call is logged, not thrown. Fields set before the failure keep
    // their values, and the rest keep their defaults: a hidden shortcut and empty strings.
    try
    {
      _showProfileShortcut = profileProvider.isAvailableForUser(user);
      // With the stub provider, the id and the link text become null rather than empty, because
      // the stub returns null.
      _userProfileId = profileProvider.getProfileId(user);
      _profileAccessText = profileProvider.getProfileAccessLinkTitleText(user);

      final String avatarUrl = profileProvider.getAvatarUrl(user);
      _profileAvatarURL = StringUtil.isEmpty(avatarUrl) ? CdnUtil.getCdnURL("/images/ci/ng/default_profile_avatar.png") : avatarUrl;
    }
    catch (final Throwable th)
    {
      ExceptionUtil.checkForThreadDeath(th);

      LogServiceFactory.getInstance()
          .logError("Error in calling methods in the registered profile provider.", th);
    }
  }

  public boolean isShowProfileShortcut()
  {
    return _showProfileShortcut;
  }

  public String getUserProfileId()
  {
    return _userProfileId;
  }

  public String getProfileAccessText()
  {
    return _profileAccessText;
  }

  public String getProfileAvatarURL()
  {
    return _profileAvatarURL;
  }

}
