package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.SessionManagerEx;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.PermissionInterfaceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.platform.session.impl.CookieKillerHelper;
import blackboard.platform.session.impl.NullSession;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of {@link SessionManagerEx}. Implements using bbSessions from the BbSessionManagerService. This should
 * never be used directly. Instead, obtain an instance of this through {@link SessionManagerEx.Factory#getInstance()}.
 */
public class SessionManagerImpl implements SessionManagerEx
{
  /**
   * Global session key under which the external id of the provider used at login is stored.
   */
  private static final String PROVIDER_SESSION_KEY = "session.authentication.provider";

  public static SessionManagerEx getInstance()
  {
    // Each call wraps a new instance with PermissionInterfaceFactory; the private constructor
    // forces callers through this method.
    return PermissionInterfaceFactory.wrap(SessionManagerEx.class, new SessionManagerImpl());
  }

  private SessionManagerImpl()
  {

  }

  /**
   * Attaches a guest user to the given session. The guest user is retrieved using the UserDbLoaderEx.
   *
   * @param session
   */
  @Override
  public void attachGuestToSession(BbSession session)
  {
    try
    {
      // we need to get the guest user
      User guestUser = UserDbLoaderEx.Default.getInstance().loadGuestUser();
      // The session is authenticated first, then the context is refreshed so it picks up the guest
      // user.
      BbSessionManagerServiceExFactory.getInstance().authenticateSession(guestUser, session);
      ContextRefresher.Factory.getInstance().refreshContext();
    }
    catch (PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }

  /**
   * Attaches the specified user to the specified session, mapping the AuthenticationProvider to the session.
   *
   * @param user
   *          The user to attach
   * @param provider
   *          The AuthenticationProvider
   * @param session
   *          The session
   * @param logMessage
   *          The logging message
   * @param request
   *          The HttpServletRequest
   */
  @Override
  public void attachUserToSession(User user, AuthenticationProvider provider, BbSession session, String logMessage,
      HttpServletRequest request)
  {
    BbSessionManagerServiceExFactory.getInstance().authenticateSession(user, session);
    // A null provider still fires the login event, carrying UNSET_ID and storing no key.
    Id apId = Id.UNSET_ID;
    // remember the authentication provider used
    if (provider != null)
    {
      apId = provider.getId();
      try
      {
        session.setGlobalKey(SessionManagerImpl.PROVIDER_SESSION_KEY, apId.toExternalString());
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    // The context is refreshed before the event fires so listeners see the newly attached user.
    ContextRefresher.Factory.getInstance().refreshContext();
    // Fire the login event
    AuthenticationEvent authEvent = new AuthenticationEvent(EventType.Login, new Date(), session.getUserName(),
        logMessage, apId, session, request);
    AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
  }

  /**
   * Returns the AuthenticationProvider associated with this session or null if no AuthenticationProvider could be
   * found.
   *
   * @return AuthenticationProvider or null.
   */
  @Override
  public AuthenticationProvider getLoginAuthenticationProvider(BbSession session)
  {
    try
    {
      AuthenticationProvider result = null;
      String providerId = session.getGlobalKey(SessionManagerImpl.PROVIDER_SESSION_KEY);
      // A session with no stored key (for example a guest session) returns null instead of
      // failing.
      if (StringUtil.notEmpty(providerId))
      {
        result = AuthenticationProviderManagerEx.Factory.getInstance().loadAuthenticationProvider(
            Id.generateId(AuthenticationProvider.DATA_TYPE, providerId));
      }
      return result;
    }
    catch (PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }

  /**
   * Destroys the session.
   *
   * @param session
   *          The session to destroy.
   */
  @Override
  public void removeSession(BbSession session, String logMessage, HttpServletRequest request)
  {
    // Fire the logout event
    AuthenticationProvider ap = getLoginAuthenticationProvider(session);
    // A logout event fires only when a provider was recorded; the session is removed either way.
    if (null != ap)
    {
      AuthenticationEvent authEvent = new AuthenticationEvent(EventType.Logout, new Date(), session.getUserName(),
          logMessage, ap.getId(), session, request);
      AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
    }

    // remove the session
    BbSessionManagerServiceEx bbSessionManager = BbSessionManagerServiceExFactory.getInstance();
    bbSessionManager.removeSession(session);
    if (request != null)
    {
      // Clears the request's reference to the session so later code in this request does not see
      // the removed session.
      bbSessionManager.setSession(request, null);
    }
  }

  /**
   * Destroys the session associated with the request.
   *
   * @param request
   */
  @Override
  public void logoutSession(HttpServletRequest request, HttpServletResponse response, String logMessage)
  {
    BbSession session = getContextSession();

    //If you are not logged in as a user to begin with then we don't do anything.
    if( session == null || !session.isAuthenticated() )
      return ;

    // kill cookies because the user is leaving
    CookieKillerHelper.Factory.getInstance().killCookies(request, response);
    removeSession(session, logMessage, request);
  }

  /**
   * Returns the current session associated with the request. This will be null if there is no session and the user is
   * not logged in.
   *
   * @return The BbSession
   */
  @Override
  public BbSession getContextSession()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      BbSession session = ctx.getSession();
      // NullSession is mapped to null so callers have a single "no session" case to check.
      return (session instanceof NullSession) ? null : session;
    }
    return null;
  }

  /**
   * Returns the BbSession object associated with the request, obtained through the session manager service's
   * safeGetSession call without a user.
   *
   * @param request
   *          The request
   * @param response
   *          The response
   * @return The BbSession
   */
  @Override
  public BbSession getSession(HttpServletRequest request, HttpServletResponse response)
  {
    return BbSessionManagerServiceExFactory.getInstance().safeGetSession(request, response, null, null,
        "Public getSession call");
  }

  /**
   * Creates an authenticated session, on the request, for the given user provided by the Authentication Provider,
   * mapping the AuthenticationProvider to the session. If a session already exists on the request it is returned when
   * it belongs to the user supplied here; otherwise it is destroyed and a new session created.
   *
   * @param request
   *          The HttpServletRequest
   * @param response
   *          The HttpServletResponse
   * @param user
   *          The user to attach
   * @param authProvider
   *          The AuthenticationProvider
   */
  @Override
  public BbSession createAuthenticatedSession(HttpServletRequest request, HttpServletResponse response, User user,
      AuthenticationProvider authProvider, String logMessage)
  {
    BbSession session = BbSessionManagerServiceExFactory.getInstance().getSession(request);
    if (session != null)
    {
      // A null user or a different user on the existing session causes it to be removed, so
      // sessions are never reused across users.
      if (user == null || !session.getUserId().equals(user.getId()))
      {
        // remove the session, it does not belong to this user
        removeSession(session, null, request);
      }
      else
      {
        // the session is the right one, so just return it
        return session;
      }
    }

    // no session present or the session was to be removed. Either way,
    // create a new authenticated session with the user and return it.
    return BbSessionManagerServiceExFactory.getInstance().safeGetSession(request, response, user, authProvider,
        logMessage);
  }

  @Override
  public BbSession getSessionByMd5Id(String sessionMd5Id)
  {
    try
    {
      BbSessionManagerServiceEx bbSessionManager = BbSessionManagerServiceExFactory.getInstance();
      // The meanings of the two boolean flags are defined by loadSession.
      return bbSessionManager.loadSession(sessionMd5Id, false, true);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public List<BbSession> getSessionsByGlobalKey(String name, String shortValue)
  {
    BbSessionManagerServiceEx sessionManager = BbSessionManagerServiceExFactory.getInstance();
    List<Id> sessionIds = sessionManager.getSessionIdsByAttribute(name, shortValue);
    List<BbSessionImpl> loadedSessions = SessionDAO.Factory.getInstance().loadByIds(sessionIds);
    // Copied into a List of BbSession so the element type matches the interface.
    return new ArrayList<BbSession>(loadedSessions);
  }
}
