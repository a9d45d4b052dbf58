/*
 * Decides whether a provider may be deleted, created or edited. It finds the provider's handler
 * through its extension id and checks the handler class for the NotDeletable, NotCreatable or
 * NotEditable annotation.
 */
package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;

/**
 * AuthenticationProviderHandlerUtils
 */
public class AuthenticationProviderHandlerUtils
{
  public static boolean isDeletable(AuthenticationProvider ap)
  {
    AuthenticationProviderManagerEx _apMgr = AuthenticationProviderManagerEx.Factory.getInstance();
    AuthenticationProviderHandler handler = _apMgr.getAuthProviderHandler(ap.getExtensionId());
    // Deletion is allowed when no handler is found, whereas create and edit below both require a
    // handler to exist.
    return handler == null || !handler.getClass().isAnnotationPresent(NotDeletable.class);
  }

  public static boolean isCreatable(AuthenticationProvider ap)
  {
    AuthenticationProviderManagerEx _apMgr = AuthenticationProviderManagerEx.Factory.getInstance();
    AuthenticationProviderHandler handler = _apMgr.getAuthProviderHandler(ap.getExtensionId());
    return handler != null && !handler.getClass().isAnnotationPresent(NotCreatable.class);
  }

  public static boolean isEditable(AuthenticationProvider ap)
  {
    AuthenticationProviderManagerEx _apMgr = AuthenticationProviderManagerEx.Factory.getInstance();
    AuthenticationProviderHandler handler = _apMgr.getAuthProviderHandler(ap.getExtensionId());
    return handler != null && !handler.getClass().isAnnotationPresent(NotEditable.class);
  }
}
