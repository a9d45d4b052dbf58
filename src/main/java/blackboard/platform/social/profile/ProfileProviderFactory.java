/*
 * Looks up the profile providers registered at the extension point on every call and returns the
 * first one. When none is registered it returns a do-nothing stub, so callers still get a provider
 * object.
 */
package blackboard.platform.social.profile;

import blackboard.data.user.User;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

public final class ProfileProviderFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.profileProvider";

  private ProfileProviderFactory()
  {
  }

  public static ProfileProvider getInstance()
  {
    // The lookup repeats on each call; no provider is cached here.
    final Collection<ProfileProvider> profileProviders = ExtensionRegistryFactory.getInstance()
        .getExtensions(EXTENSION_POINT, true);

    if (!profileProviders.isEmpty())
    {
      // Extra providers are tolerated: a warning with the count is logged and the first from the
      // collection's iterator is used. For example, three registered providers log "There are 3
      // profile providers".
      if (profileProviders.size() > 1)
      {
        LogServiceFactory.getInstance()
            .logWarning(
                "There are " + profileProviders.size() +
                    " profile providers registered when only 1 is expected, using the first profile provider.");
      }
      return profileProviders.iterator().next();
    }
    return NULL_STUB_PROVIDER;
  }

  /**
   * This stub reports every profile as unavailable and every URI as invalid, returns null for the
   * id, avatar and link text, and does nothing in the page hooks.
   */
  private static final ProfileProvider NULL_STUB_PROVIDER = new ProfileProvider()
  {

    @Override
    public String getProfileId(final User user)
    {
      return null;
    }

    @Override
    public String getAvatarUrl(final User user)
    {
      return null;
    }

    @Override
    public boolean isAvailableForUser(final User user)
    {
      return false;
    }

    @Override
    public String getProfileAccessLinkTitleText(final User user)
    {
      return null;
    }

    @Override
    public void handleProfileCardsRenderingInPage()
    {
      // Do nothing
    }

    @Override
    public void handleProfileAccessLinkageInPage()
    {
      // Do nothing
    }

    @Override
    public boolean isValidProfileUri(final String userProfileUri, final User user)
    {
      return false;
    }
  };

}
