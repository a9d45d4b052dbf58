/*
 * Attaches an AuthenticationProviderResolver to the current request context so the create and edit
 * provider pages can resolve the auth_create_provider key. resolveKeys does this work as a side
 * effect and returns null. The entitlement and security-context methods return the interface's
 * empty constants, so this handler grants nothing. Which resolver is built depends on request
 * parameters: a provider id passed back from a create action, or else a handler chosen by
 * extension id.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.Resolver;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * AuthenticationProviderContextHandlerImpl
 */
public class AuthenticationProviderContextHandlerImpl implements ContextHandler
{
  /**
   * {@inheritDoc}
   */
  @Override
  public List<ContextEntry> resolveKeys(HttpServletRequest request, BbPersistenceManager bpm)
  {
    String activateResolver = UrlUtil.getRequestParameter(request, "authProviderCtxResolver");
    // parseBoolean is true only for the text true in any letter case, so a missing (null)
    // parameter or any other value leaves the context untouched.
    if (Boolean.parseBoolean(activateResolver))
    {
      AuthenticationProviderManagerEx apMgr = AuthenticationProviderManagerEx.Factory.getInstance();

      String authProviderId = UrlUtil.getRequestParameter(request, "apIdFromCreateAction");
      // When the create action passed back a provider id, the resolver wraps the loaded provider
      // and always reports create mode.
      if (StringUtil.notEmpty(authProviderId))
      {
        Id apId = null;
        try
        {
          apId = Id.generateId(AuthenticationProvider.DATA_TYPE, authProviderId);
        } catch (PersistenceException e)
        {
          LogServiceFactory.getInstance().logError("Error while loading AuthenticationProvider", e);
        }
        AuthenticationProvider ap = apMgr.loadAuthenticationProvider(apId);
        Resolver.attachResolverToContext(new AuthenticationProviderResolver(ap, false));
      } else
      {
        String extId = UrlUtil.getRequestParameter(request, "extId");
        AuthenticationProviderHandler handler = apMgr.getAuthProviderHandler(extId);
        String apId = UrlUtil.getRequestParameter(request, "apId");
        // Otherwise the page is treated as an edit whenever a non-empty apId parameter is present,
        // and as a create when it is absent.
        boolean isEdit = StringUtil.notEmpty(apId);
        Resolver.attachResolverToContext(new AuthenticationProviderResolver(handler, isEdit));
      }
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Entitlements getEffectiveEntitlements(Context ctx)
  {
    return EMPTY_ENTITLEMENTS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<SecurityContext> getSecurityContexts(Context ctx)
  {
    return EMPTY_SECURITY_CONTEXTS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Entitlements getRestrictedEntitlements(Context ctx)
  {
    return EMPTY_RESTRICTED_ENTITLEMENTS;
  }
}
