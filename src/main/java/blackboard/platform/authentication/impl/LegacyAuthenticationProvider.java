/*
 * Describes the legacy authentication provider type, which is marked not deletable, creatable or
 * editable. Instead of an authentication mode it exposes a custom link to a separate configuration
 * page. getId gives the fixed Id of its provider record, and getCustomLinks builds the one link
 * from a navigation item.
 */
package blackboard.platform.authentication.impl;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.authentication.AbstractAuthenticationProviderHandler;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.platform.authentication.AuthenticationProviderHandlerLink;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.BundleUtil;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents the legacy authentication provider, configured through the legacy authentication
 * configuration page.
 */
@NotDeletable
@NotCreatable
@NotEditable
public class LegacyAuthenticationProvider extends AbstractAuthenticationProviderHandler
{
  /**
   * Handle of the navigation item whose URL and label become the custom link.
   */
  private static final String LEGACY_PROPS = "authentication_config";
  public static final String EXTENSION_ID = "blackboard.platform.legacyAuthProviderType";

  /*
   * (non-Javadoc)
   * @see blackboard.platform.authentication.AuthenticationProviderHandler#getAuthenticationMode()
   */
  @Override
  public AuthenticationMode getAuthenticationMode()
  {
    // The call always throws, so a caller must know the provider type before asking for a mode.
    throw new UnsupportedOperationException("The legacy authentication provider does not support AuthenticationModes.");
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.authentication.AuthenticationProviderHandler#getDisplayName()
   */
  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("auth_provider", "legacy.provider.display.name");
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.authentication.AuthenticationProviderHandler#getExtensionId()
   */
  @Override
  public String getExtensionId()
  {
    return EXTENSION_ID;
  }

  /**
   * Fixed Id, different from the default provider's, with a PersistenceException wrapped as an
   * unchecked exception.
   */
  public static Id getId()
  {
    try
    {
      return Id.generateId(AuthenticationProvider.DATA_TYPE, "_2_1");
    }
    catch (PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.authentication.AuthenticationProviderHandler#getCustomLinks(blackboard.platform.authentication
   * .AuthenticationProvider)
   */
  @Override
  public List<AuthenticationProviderHandlerLink> getCustomLinks(AuthenticationProvider ap)
  {
    NavigationItemControl ni;
    try
    {
      ni = NavigationItemControl.createInstance(LegacyAuthenticationProvider.LEGACY_PROPS);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("There was a problem loading the navigation item 'authentication_config'",
          e);
      // A load failure is logged and yields null rather than an empty list, so callers must check
      // for null.
      return null;
    }
    AuthenticationProviderHandlerLink legacyPropertiesPage = new AuthenticationProviderHandlerLink(ni.getUrl(),
        ni.getDisplayLabel());

    // Otherwise the list holds exactly one link, and Arrays.asList makes it fixed-size, so callers
    // cannot add to it.
    return Arrays.asList(legacyPropertiesPage);
  }
}
