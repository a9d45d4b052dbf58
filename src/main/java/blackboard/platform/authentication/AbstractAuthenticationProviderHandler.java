package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;
import blackboard.util.StringUtil;

import java.util.Collections;
import java.util.List;

/**
 * This class returns empty values for most methods in the
 * {@link AuthenticationProviderHandler} interface. AuthenticationProviderHandlers that
 * only need to override some methods can extend this class instead of
 * implementing the entire interface.
 */
@PublicAPI
public abstract class AbstractAuthenticationProviderHandler implements AuthenticationProviderHandler
{
  /**
   * {@inheritDoc}
   */
  public String getDisplayName()
  {
    // With no override, the name shown is the concrete subclass's simple class name.
    return getClass().getSimpleName();
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasSettingsUrl()
  {
    // This probes getSettingsUrl with a fresh, unsaved provider and isEdit false, so an override
    // must tolerate a provider with no id or settings; returning null or empty here hides the edit
    // link.
    String url = getSettingsUrl(new AuthenticationProvider(), false);
    return StringUtil.notEmpty(url);
  }

  /**
   * {@inheritDoc}
   */
  public String getSettingsUrl(AuthenticationProvider ap,
                               boolean isEdit)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public List<AuthenticationProviderHandlerLink> getCustomLinks(AuthenticationProvider ap)
  {
    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  public UsernamePasswordValidator getUsernamePasswordValidator(AuthenticationProvider ap)
  {
    // Handlers that authenticate by username and password must override this; calling it on the
    // base class fails rather than returning null.
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * {@inheritDoc}
   * This method is not supported by this base class.
   */
  public String getLoginUrl(AuthenticationProvider ap,
                            String returnUrl)
  {
    // Redirect-mode handlers must override this; the base class has no login URL and throws.
    throw new UnsupportedOperationException("Password validation not implemented by this provider");
  }

  /**
   * {@inheritDoc}
   */
  public String getLogoutUrl(AuthenticationProvider ap,
                             String returnUrl)
  {
    // Null means no logout redirect for this provider.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public boolean supportsChangingPassword()
  {
    return false;
  }
}
