/*
 * Turns a provider into display text: null yields the localized unassociated label; otherwise the
 * provider name is looked up as a key in the auth_provider bundle, with the raw name used when
 * that lookup comes back empty.
 */
package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

/**
 * AuthenticationProviderDisplayUtils
 */
public class AuthenticationProviderDisplayUtils
{
  public static String getAuthProviderDisplayName(AuthenticationProvider ap)
  {
    if (ap == null)
    {
      return BundleUtil.getMessage("auth_provider", "ap.log.unassociated");
    }

    String displayName = BundleUtil.getMessage("auth_provider", ap.getName());
    if (StringUtil.isEmpty(displayName))
    {
      return ap.getName();
    }

    return displayName;
  }
}
