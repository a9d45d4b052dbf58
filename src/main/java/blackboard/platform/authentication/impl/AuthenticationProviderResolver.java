/*
 * Supplies values for the auth_create_provider resolver key on the provider create and edit pages.
 * It is built either from a saved provider, whose handler it takes, or from a handler alone, in
 * which case there is no provider id to give.
 */
package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.util.BundleUtil;
import blackboard.util.resolver.ResolverComponent;

/**
 * AuthenticationProviderResolver
 */
public class AuthenticationProviderResolver implements ResolverComponent
{
  private AuthenticationProviderHandler _handler;
  private AuthenticationProvider _provider;
  private boolean _isEdit;

  public AuthenticationProviderResolver(AuthenticationProvider provider, boolean isEdit)
  {
    _provider = provider;
    _handler = provider.getHandler();
    _isEdit = isEdit;
  }

  public AuthenticationProviderResolver(AuthenticationProviderHandler handler, boolean isEdit)
  {
    _provider = null;
    _handler = handler;
    _isEdit = isEdit;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getKeys()
  {
    return new String[] {"auth_create_provider"};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String resolve(String method, String[] attributes)
  {
    // Method names match case-insensitively; title picks the edit or create bundle message,
    // formatted with the handler's display name.
    if ("title".equalsIgnoreCase(method))
    {
      if (_isEdit)
      {
        return BundleUtil.getFormattedMessage("auth_provider", "edit.provider.title", _handler.getDisplayName());
      } else
      {
        return BundleUtil.getFormattedMessage("auth_provider", "create.provider.title", _handler.getDisplayName());
      }
    } else if ("extid".equalsIgnoreCase(method))
    {
      return _handler.getExtensionId();
    } else if ("apid".equalsIgnoreCase(method) && _provider != null)
    {
      return _provider.getId().toExternalString();
    }
    // Unknown methods, and apid when the resolver was built from a handler alone, resolve to null.
    return null;
  }
}
