package blackboard.platform.security.authentication;

import blackboard.base.InitializationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.impl.AuthenticationListenerHelper;
import blackboard.platform.authentication.impl.LegacyAuthenticationProvider;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.session.SessionMonitorServiceFactory;
import blackboard.platform.monitor.session.impl.SessionMonitorImpl;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.NullSession;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.util.CrossCourseNavHelper;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>HttpAuthManager</code> is the interface for using the Blackboard
 * HTTP authentication service from the presentation layer. The manager may be
 * used to perform various operations:
 * 
 * <ul>
 * <li>Handling a login request from a user</li>
 * <li>Invalidating a user's session</li>
 * <li>Validating if a user's current session is valid</li>
 * <li>Generating challenge tokens</li>
 * <li>Sending login, broker and access-denied redirects</li>
 * </ul>
 * 
 * <p>
 * The actual authentication of users is delegated to the configured
 * {@link HttpAuthModule HttpAuthModule}.
 * 
 * @see HttpAuthConfig
 * @see HttpAuthModule
 * @see BaseAuthenticationModule
 * @see HttpAuthUtil
 * @see SessionStub
 */
public class HttpAuthManager
{
  ////////////////////////////////////////////////////////////////////////////
  // CLASS VARIABLES //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * The key for the challenge token.
   */
  public static final String CHALLENGE_TOKEN = "bb.challenge.token";

  /**
   * The authentication type that will be used if none has been explicitly
   * configured.
   */
  static final String DEFAULT_AUTH_TYPE =
    new BaseAuthenticationModule().getAuthType();

  /**
   * The name of the authentication configuration resource.
   */
  static final String CONFIG_NAME = "authentication";

  /**
   * The subdirectory that contains configuration required for authentication.
   */
  static final String CONFIG_DIR = "config/";

  /**
   * The property key which defines the backend implementation that should be
   * used for authentication.
   */
  static final String IMPL_CLASS_KEY = "impl";
  
  /**
   * The property key that indicates if challenge/response authentication is
   * turned on/off.
   */
  static final String USE_CHALLENGE_KEY = "use_challenge";
  
  /**
   * The current incoming HTTP request.
   */
  HttpServletRequest _req = null;
  
  /**
   * The current outgoing HTTP response.
   */
  HttpServletResponse _res = null;

  /**
   * An error message if a module fails to establish a user in the current
   * session. This is used to pass back content to the front-end for display
   * to the user.
   */
  String _message;

  /**
   * Currently authenticated user.
   */
  User _user;

  /**
   * The authentication module initialized by the HTTP authentication service,
   * this is the primary operation target for all of the operations handled by
   * the authentication manager.
   */
  private static HttpAuthModule MODULE = null;
  
  /**
   * A handle to the resource bundle used for retrieving localized messages.
   */
  private BbResourceBundle _bundle = null;
  
  /**
   * The logger used by the authentication service.
   */
  private static LogService LOG = null;

  ////////////////////////////////////////////////////////////////////////////
  // STATIC METHODS //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * One-time static initialization method.
   * 
   * <p>Calling this method will also initialize the module for the
   * configured authentication type. The type of
   * {@link BaseAuthenticationModule BaseAuthenticationModule} is used if
   * no authentication type has been configured.
   * 
   * @param cfg
   *          the configuration service field for this package
   */
  public static void init(ConfigurationService cfg)
    throws InitializationException
  {
    // The logger is set before the module is loaded so that later calls can log. If init is never
    // called, LOG stays null and the constructor rejects every use because MODULE is null.
    LOG = LogServiceFactory.getInstance();

    try
    {
      // First allow the legacy configuration to specify the authentication
      // type...
      String authType = cfg.getBbProperty("bbconfig.auth.type");
      // Falls back to the base module's type when the legacy property is missing or empty.
      if (StringUtil.isEmpty(authType))
        authType = DEFAULT_AUTH_TYPE;

      // Initialize the implementation.
      MODULE = HttpAuthConfig.getModule(authType);
    }
    catch(Exception e)
    {
      // Any failure while loading the module becomes an InitializationException, and MODULE keeps
      // its previous value.
      throw new InitializationException(e.getLocalizedMessage(), e);
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTORS //
  ////////////////////////////////////////////////////////////////////////////

  public HttpAuthManager(HttpServletRequest req, HttpServletResponse res)
  {
    _bundle =
      BundleManagerFactory.getInstance().getBundle(
        "security");
    // The manager cannot be used before init has set MODULE; every instance method relies on it
    // being non-null.
    if(MODULE == null)
    {
      throw new RuntimeException(_bundle.getString("auth.mgr.no.impl"));
    }

    _req = req;
    _res = res;
  }

  ////////////////////////////////////////////////////////////////////////////
  // ACCESSORS //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Validates the current request. If the current user is already a
   * non-guest user, the session is considered valid.
   * 
   * <p>
   * Otherwise, calling this method will cause the authentication module to
   * perform its own authentication mechanisms based on the incoming HTTP
   * request. This method will have the side effect of establishing an
   * authenticated session with the Blackboard server and signalling the
   * authentication listeners.
   * 
   * @return <code>true</code> if the current session is valid,
   *         <code>false</code> otherwise
   */
  public boolean validateSession()
  {
    boolean sessionValidated = false;
    TrackingEventManager trackingMgr = null;

    // Get the current thread's user context.
    User currentUser = HttpAuthUtil.getCurrentUser();
    
    // A known non-guest user short-circuits everything: no module call, no session recreation and
    // no tracking. A guest or blank user name falls through and is re-authenticated.
    if (currentUser != null 
        && StringUtil.notEmpty(currentUser.getUserName())
        && !currentUser.isGuest())
    {    
      return true;
    }

    boolean portalDirectEntry = SecurityDbUtil.getPortalDirectEntry();

    // Retrieve the tracking mgr (it may not have initialized yet).
    try
    {
      // A failure here only disables failed-login tracking below; authentication still proceeds
      // with trackingMgr left null.
      trackingMgr = TrackingEventManagerFactory.getInstance();
    }
    catch(Exception e)
    {
      LOG.logError("Could not retrieve TrackingEventManager. Login events will not be tracked.");
    }

    // Retrieve and cache user-supplied guest and portal login-related
    // parameters.
    String userIdParam = getUserIdParam();
    String action = _req.getParameter("action");
    // Guest login behavior is triggered either by ?action=guest_login
    // or by ?user_id=guest.
    boolean isGuestLogin = "guest_login".equalsIgnoreCase(action);
    // Either trigger is enough: ?action=guest_login or ?user_id=guest (the user_id match is
    // case-sensitive, the action match is not).
    boolean guestLogin = isGuestLogin
        || "guest".equals(userIdParam);
    boolean isPortalLogin = "portal_direct_entry".equalsIgnoreCase(action);
    // Is guest access allowed on this Bb server?
    boolean guestAllowed = SecurityDbUtil.getGuestAllowed();

    // The user id established by authentication.
    String userId = null;

    // Only allow guest login if guest access is allowed
    if( guestLogin && !guestAllowed )
    {
      _message = _bundle.getString("auth.mgr.guest.disabled");
      sessionValidated = false;
    }
    // Only allow portal logins if portal direct entry is allowed
    else if (isPortalLogin && !portalDirectEntry)
    {
      // The portal rejection reuses the guest-disabled message key.
      _message = _bundle.getString("auth.mgr.guest.disabled");
      sessionValidated = false;
    }
    else try
    {
      boolean currentUserIsGuestOrNull = (null == currentUser) || currentUser.isGuest();
      boolean validGuestLogin = guestLogin && guestAllowed;
      
      // A portal direct entry login is only valid if portal direct entry is
      // allowed.
      boolean validPortalDirectLogin = isPortalLogin && portalDirectEntry;
      
      // Portal filter logins for the guest user are also allowed when there
      // is no action and portal direct entry is allowed.
      boolean noActionPortalDirectLogin = portalDirectEntry && StringUtil.isEmpty(action);
      
      // A permitted guest login skips the module entirely, so no credentials are checked. A real
      // user sending action=guest_login still goes through the module.
      if(currentUserIsGuestOrNull && validGuestLogin) 
      {
        // No user or a guest user requesting a permitted guest login gets
        // guest access.
        userId = "guest";
      }
      else
      {
        try          
        {
          // Allow the module initialized in this class to perform its own
          // credential checks, returning the user id associated with the
          // module.
          userId = MODULE.doAuthenticate(_req, _res);
        } 
        catch(BbCredentialsNotFoundException e)
        {
          // If no credentials are found, but a portal login is allowed,
          // then obtain guest access.
          boolean validPortal = (validPortalDirectLogin || noActionPortalDirectLogin);
          // Guest fallback is allowed only when nobody, or only a guest, is in context; an already
          // identified user is never downgraded to guest, and the missing-credentials exception is
          // rethrown instead.
          if(currentUserIsGuestOrNull && validPortal)
          {
            userId = "guest";
          }
          else
          {
            throw e;
          }
        }
      }

      // If no user id was established, currentUser is null or a guest and
      // a portal login is allowed, then fall back to guest access.
      boolean validPortal = (validPortalDirectLogin || noActionPortalDirectLogin);
      // Covers a module that returns null or an empty id instead of throwing
      // BbCredentialsNotFoundException; the same portal rule as the catch above then grants guest
      // access.
      if(StringUtil.isEmpty(userId) && currentUserIsGuestOrNull && validPortal )
      {
        userId = "guest";
      }
      
      // Call it valid if we have a user_id
      sessionValidated = StringUtil.notEmpty(userId);

      // Check the account the auth module returned for validity.
      if(sessionValidated)
      {
        try
        {
          UserDbLoader userLoader = UserDbLoader.Default.getInstance();
          _user = userLoader.loadByUserName(userId);

          // For now, only check for the integration user
          if(isInternalUser(_user))
          {
            // The integration account itself should not be directly logged
            // into.
            if(_user.getIsAvailable())
            {
              throw new BbSecurityException(_bundle.getString("auth.impl.no.snapshot"));
            }
            else
            {
              throw new BbSecurityException(_bundle.getString("auth.impl.invalid.credentials"));
            }
          }

          // Validate if the user's account has been disabled.
          if(!_user.getIsAvailable()) 
            throw new BbSecurityException(_bundle.getString("auth.impl.access.disabled"));
        }
        catch(BbSecurityException be)
        {
          // Both catches return false directly, so the account-check failure path never posts a
          // failed-login tracking event.
          _message = be.getMessage();
          LOG.logDebug(_message, be);
          return false;
        }
        catch(Exception e)
        {
          _message = "Unable to retrieve user record from the database.";
          LOG.logDebug(_message, e);
          return false;
        }
      }

      // If the user is valid, then do all of the necessary tracking operations
      // to initialize the newly secured user with the Blackboard system.
      if(sessionValidated && _user != null && _user.getId().isSet())
      {
        // Recreate the session.
        recreateSession(_req, _res);

        // Set the context to include a "real" user.
        requestValidation(_user, _req);

        // Fire an event to signal that legacy login has occurred.
        if( !_user.isGuest() )
        {
          fireLegacyAuthEvent(EventType.LegacyLogin,
              "legacy.login.auth.event.msg");
        }
      }
      
      if( sessionValidated )
      {
        // Assumes the monitor is a SessionMonitorImpl; any other implementation makes this cast
        // throw ClassCastException, which the RuntimeException handler logs and rethrows.
        SessionMonitorImpl monitor = (SessionMonitorImpl)SessionMonitorServiceFactory.getInstance().getMonitor();
        
        if( monitor.isMonitoring() )
        {
          BbSession session = BbSessionManagerServiceFactory.getInstance().safeGetSession(_req, _res);
          if( null != session )
            monitor.handleSessionStarted(session);
        }
      }

      return sessionValidated;
    }
    catch(RuntimeException e)
    {
      LOG.logError("Encountered runtime exception; unable to proceed with authentication.", e);
      throw e;
    }
    catch(Exception e)
    {
      LOG.logInfo(null == _message ? "" : _message, e);
      sessionValidated = false;

      boolean emptyCredentials = false;

      if(e instanceof BbAuthenticationFailedException)
      {
        String message = e.getMessage();

        // This exact text is the not-found message from the loader, mapped to a friendlier
        // invalid-username key; any other non-empty message is shown as is.
        if("Specified object not found.".equals(message))
          _message = _bundle.getString("auth.impl.invalid.username");
        else if(StringUtil.notEmpty(message))
          _message = message;
        else
          _message = _bundle.getString("auth.impl.invalid.credentials");
      }
      else if(e instanceof BbCredentialsNotFoundException)
      {
        // No credentials is the normal first visit to a login page, so it is neither tracked nor
        // debug-logged as a failure.
        emptyCredentials = true;
        _message = _bundle.getString("auth.impl.no.credentials");
      }
      else if(e instanceof BbSecurityException)
      {
        _message =
          _bundle.getString("security.exception") + ": " + e.getMessage();
      }

      // We don't do event tracking for logins where
      // the user didn't submit credentials.
      if(trackingMgr != null && !emptyCredentials)
      {
        TrackingEvent failedLogin = new TrackingEvent();
        failedLogin.setType(TrackingEvent.Type.LOGIN_ATTEMPT);
        String eventData = "Login failed";
        
        // userId is still null when the module threw, so normally only the guest/portal paths name
        // a user here.
        if(userId != null && userId.length() > 0)
          eventData += " for userid " + userId;

        if(_message != null)
          eventData += (" : " + _message);
        
        failedLogin.setData(eventData);

        // The failed-login event carries only a session id; there is no user id, since no account
        // was loaded.
        failedLogin.setSessionId(RDBMSAuthUtil.getSessionId(_req));
        failedLogin.setStatus(TrackingEvent.Status.FAILURE);

        trackingMgr.postTrackingEvent(failedLogin);
      }
      else if( !emptyCredentials ) // Log only if it's an actual failure, no need to debug log that there was no user id.
      {
        LOG.logDebug("Unable to post tracking event for failed login for user "
          + userId);
      }

      return sessionValidated;
    }

    // Only reached when the try block completes without returning, which the shown code never does
    // (it returns at 401, 361, 367 or 464), so everything from here to the end of the method is
    // effectively dead.
    boolean contextUserAvailable =
      (currentUser != null);

    if(!sessionValidated)
      sessionValidated = contextUserAvailable;
    
    // Logout users who were only allowed to log in as guest account
    if(StringUtil.notEmpty(_message) && contextUserAvailable && currentUser.isGuest())
    {
      sessionValidated = false;
      invalidateSession();
    }

    return sessionValidated;
  }
  
  /**
   * Fire legacy auth events on the AuthenticationListenerHelper class.
   * 
   * @param legacyEvent the event type to associate with the auth event.
   * @param msgKey used to select the message in the resource bundle that will
   *          be associated with this event.
   */
  private void fireLegacyAuthEvent(EventType legacyEvent, String msgKey)
  {
    // Requires a session for the request; session.getUserName() is used for both the event user
    // and the message argument.
    BbSession session = 
      BbSessionManagerServiceExFactory.getInstance().getSession(_req);
    
    AuthenticationEvent authEvent =
        new AuthenticationEvent(legacyEvent, new Date(), 
            session.getUserName(), 
            _bundle.getString(msgKey, session.getUserName()), 
            LegacyAuthenticationProvider.getId(), session, _req);
    
    AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
  }

  /**
   * Regenerates the existing session. This method should be invoked any time
   * the user logs in.
   * 
   * @param request
   *          the HTTP request
   * @param response
   *          the HTTP response
   */
  protected static void recreateSession(HttpServletRequest request,
    HttpServletResponse response)
    throws Exception
  {
    BbSessionManagerServiceEx sessionManager =
      BbSessionManagerServiceExFactory.getInstance();
    // A NullSession is left in place, so no fresh session is created for that request.
    BbSession current = sessionManager.getSession(request);

    // A NullSession is left alone; no new session is created for it.
    if(!(current instanceof NullSession))
    {
      // Order matters: the old session is removed and the request binding cleared before
      // safeGetSession, so that call creates a new session instead of returning the old one.
      sessionManager.removeSession(current);
      sessionManager.setSession(request, null);
      sessionManager.safeGetSession(request, response);
    }
  }
      
  /**
   * Associates the validated user with the current session, refreshes the
   * context, updates the user's last login time and posts a login tracking
   * event (except for portal direct entry logins).
   * 
   * @param user
   *          the user that has been validated
   * @param request
   *          the servlet's request object
   * @throws Exception
   *           if the session cannot be associated with the user or the
   *           context cannot be refreshed
   */
  protected static void requestValidation(User user,
    HttpServletRequest request)
    throws Exception
  {
    String userId = user.getUserName();
    
    associateSessionWithUser(userId, request);

    ContextManagerServerImpl ctxMgr =
      (ContextManagerServerImpl)ContextManagerFactory.getInstance();
    ctxMgr.refreshContext(request);
    AuthDbUtil.updateLastLoginTime(userId);

    // Generate an event tracking record that signals that the user's
    // login process has completed.
    TrackingEventManager trackingMgr =
      TrackingEventManagerFactory.getInstance();
    
    // Portal logins do not post a tracking event.
    String action = request.getParameter("action");
    // Matches the guest/portal check in validateSession: portal direct entry logins are never
    // tracked as a success.
    boolean portalLogin = "portal_direct_entry".equalsIgnoreCase(action);

    if(trackingMgr != null && !portalLogin)
    {
      TrackingEvent successfulLogin = new TrackingEvent();
      successfulLogin.setType(TrackingEvent.Type.LOGIN_ATTEMPT);
      successfulLogin.setData("Login succeeded.");

      successfulLogin.setSessionId(RDBMSAuthUtil.getSessionId(request));
      successfulLogin.setUserId(user.getId());

      trackingMgr.postTrackingEvent(successfulLogin);
    }
    else
    {
      final String msg = "Unable to post tracking event for successful login for user \"%s\"";
      
      LOG.logDebug(String.format(msg, userId));
    }

  }

  /**
   * Wraps the current request in a {@link SessionStub SessionStub} and
   * associates the session with the given user ID.
   * 
   * @param userId
   *          the user ID to assign to the session object
   * @param request
   *          the servlet's request object
   * @throws BbAuthenticationFailedException
   *           if the user does not exist
   * @throws BbSecurityException
   *           if an error occurs updating the session
   */
  protected static void associateSessionWithUser(String userId,
    HttpServletRequest request)
    throws BbAuthenticationFailedException, BbSecurityException
  {
    // Instantiate a new session stub wrapper for the current HTTP request.
    SessionStub sessionStub = new SessionStub(request);

    // Update the associated session stub's userId field to reflect a
    // new user.
    sessionStub.associateSessionWithUser(userId);
  }

  /**
   * Delegates to the configured module's
   * {@link HttpAuthModule#requestAuthenticate(HttpServletRequest, HttpServletResponse)}.
   * 
   * @param request
   *          this request object
   * @param response
   *          this response object
   */
  public void requestAuthenticate(HttpServletRequest request,
    HttpServletResponse response)
    throws BbSecurityException
  {
    MODULE.requestAuthenticate(request, response);
  }

  /**
   * Create the new_loc parameter string.
   * 
   * @param newLoc
   *          loc to redirect back to after login is validated.
   * @return new_loc parameter string
   */
  public static String createNewLocParam(String newLoc)
  {
    return "new_loc" + "=" + URLUTF8Encoder.encode(newLoc);
  }

  /**
   * Get the current location the user is visiting.
   * 
   * @return the current URI (with query string, if any) the user is loading,
   *         or <code>null</code> if there is no request URI
   */
  public static String getCurrentLoc(HttpServletRequest request)
  {
    String requestUri = request.getRequestURI();
    String queryString = request.getQueryString();

    if(requestUri == null || requestUri.length() <= 0)
      return null;

    if(queryString != null && queryString.length() > 0)
      return requestUri + "?" + queryString;

    return requestUri;
  }

  /**
   * Logs the user out of the current session, fires the legacy logout event,
   * verifies that no non-guest user remains in the context or session and
   * posts a logout tracking event.
   */
  public void invalidateSession()
  {
    String trackingMsg = "Logout failed";
    TrackingEventManager trackingMgr = null;
    ContextManager ctxMgr = null;
    Context ctx = null;
    Id userId = null;

    // Retrieve the user ID before the context is destroyed.
    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      ctx = ctxMgr.getContext();
      userId = ctx.getUserId();
    }
    catch(Exception e)
    {
      LOG.logDebug("Could not retrieve current context information.", e);
      // Failing to read the context aborts the logout completely: no module logout and no tracking
      // event.
      throw new RuntimeException("Could not retrieve current context information.");
    }

    // Logout from the BbSession.
    try
    {
      // Fire an event to signal that legacy logout has occurred.
      fireLegacyAuthEvent(EventType.LegacyLogout,
          "legacy.logout.auth.event.msg");

      // Perform the actual logout operation...
      MODULE.doLogout(_req, _res);

      // Retrieve the session again after logout.
      BbSession sessionPostLogout =
        BbSessionManagerServiceFactory.getInstance().getSession(_req);

      // Refresh the context with an empty user.
      ctxMgr.refreshContext(_req);
      
      // Verify that the context was properly refreshed.
      User shouldNotBeInContext = ctxMgr.getContext().getUser();
      // The user should not be in context anymore.
      if ((null != shouldNotBeInContext) && 
          !shouldNotBeInContext.isGuest())
      {
        throw new BbSecurityException(
            _bundle.getString("auth.impl.session.invalidation.failure"));  
      }
      
      // Verify that we don't have a non-empty, non-guest user name left
      // in the session.
      String sessionUserName = sessionPostLogout.getUserName();
      
      // The session service should not have the user
      if(StringUtil.notEmpty(sessionUserName) && 
         !"guest".equals(sessionUserName))
      {
        throw new BbSecurityException(
            _bundle.getString("auth.impl.session.invalidation.failure"));  
      }
      
      
      SessionMonitorImpl monitor = (SessionMonitorImpl)SessionMonitorServiceFactory.getInstance().getMonitor();
      
      if( monitor.isMonitoring() )
      {
        monitor.handleSessionEnded(sessionPostLogout);
      }
      
      trackingMsg = "Logout succeeded";
    }
    catch(Exception e)
    {
      LOG.logDebug("Failed to log user out of current session.", e);
    }

    try
    {
      trackingMgr = TrackingEventManagerFactory.getInstance();
    }
    catch(Exception e)
    {
      LOG.logDebug("Could not retrieve event-tracking service.", e);
    }

    if(trackingMgr != null)
    {
      TrackingEvent logout = new TrackingEvent();
      logout.setType(TrackingEvent.Type.LOGOUT);
      logout.setData(trackingMsg);

      // The logout event is posted even if logout failed, and then carries the failure text.
      if(userId != null)
        logout.setUserId(userId);

      trackingMgr.postTrackingEvent(logout);
    }
    else
    {
      LOG.logDebug("Unable to post LOGOUT tracking event; event-tracking service is not available.");
    }
  }

  /**
   * Sends the logout redirect for the current request.
   * 
   * @exception IOException
   *              thrown when there is a problem with redirection
   */
  public void logoutRedirect() throws IOException
  {
    HttpAuthUtil.sendLogoutRedirect(_req, _res);
  } // logoutRedirect

  /**
   * Redirects to the location given by the <code>new_loc</code> request
   * parameter.
   * 
   * @param req
   *          this request object
   * @param res
   *          this response object
   * @exception IOException
   *              thrown when there is a problem with redirection
   */
  public static void sendLoginRedirect(HttpServletRequest req,
    HttpServletResponse res) throws IOException
  {
    // new_loc is taken from the request as given and passed on to HttpAuthUtil.sendRedirect.
    sendRedirect(req, res, req.getParameter("new_loc"));
  } // sendLoginRedirect

  /**
   * Sends a redirect to the cross-course navigation failure URL if there is
   * one, otherwise sends the login redirect.
   * 
   * @param req
   *          this request object
   * @param res
   *          this response object
   * @exception IOException
   *              thrown when there is a problem with redirection
   */
  public static void sendAccessDeniedRedirect(HttpServletRequest req,
    HttpServletResponse res) throws IOException
  {
    String redirectUrl =
      CrossCourseNavHelper.getFailureRedirectUrl(req, null);

    if(redirectUrl != null)
    {
      res.sendRedirect(redirectUrl);
    }
    else
    {
      sendLoginRedirect(req, res);
    }
  } // sendAccessDeniedRedirect

  /**
   * Sends a redirect to the login page, the returnLoc becomes the new_loc for
   * the page to send the user back to after login is complete.
   * 
   * @param request
   *          this request object
   * @param response
   *          this response object
   * @param returnLoc
   *          loc to redirect back to after login is validated.
   * @exception IOException
   *              thrown when there is a problem with redirection
   */
  public static void sendBrokerRedirect(HttpServletRequest request,
    HttpServletResponse response, String returnLoc) throws IOException
  {
    String loginURL;

    // getLoginUri can return null, which yields "null?new_loc=...". It throws a RuntimeException
    // if the context manager is unavailable.
    loginURL = getLoginUri() + "?";

    // With no returnLoc, the user is sent back to the page being requested, e.g. "/webapps/x?a=1"
    // becomes new_loc=%2Fwebapps%2Fx%3Fa%3D1.
    if(returnLoc == null || returnLoc.length() == 0)
      loginURL += createNewLocParam(getCurrentLoc(request));
    else
      loginURL += createNewLocParam(returnLoc);

    sendRedirect(request, response, loginURL);
  } // sendBrokerRedirect

  /**
   * Sends a redirect to the client-supplied page.
   * 
   * @param request
   *          this request object
   * @param response
   *          this response object
   * @param returnLoc
   *          loc to redirect back to after login is validated.
   * @exception IOException
   *              thrown when there is a problem with redirection
   */
  public static void sendRedirect(HttpServletRequest request,
    HttpServletResponse response, String returnLoc) throws IOException
  {
    HttpAuthUtil.sendRedirect(request, response, returnLoc);
  }

  /**
   * Returns the constant that uniquely identifies this authentication type.
   * 
   * @return The authentication type
   */
  public static String getAuthType()
  {
    if(MODULE != null)
      return MODULE.getAuthType();

    return null;
  }

  /**
   * Returns <code>true</code> if the current module is the default
   * implementation.
   * 
   * @return <code>true</code> if the current module being used is the default
   *         one, <code>false</code> otherwise
   * @see BaseAuthenticationModule
   */
  public static boolean isDefault()
  {
    // getAuthType is only called once MODULE is known to be non-null; a module returning a null
    // type would throw here.
    return MODULE != null
      && getAuthType().equals(new BaseAuthenticationModule().getAuthType());
  }

  /**
   * Returns <code>true</code> if the current module is the LDAP authentication
   * implementation.
   * 
   * @return <code>true</code> if the current module being used is the LDAP
   *         one, <code>false</code> otherwise
   * @see LDAPAuthModule
   */
  public static boolean isLdap()
  {
    return MODULE != null
      && getAuthType().equals(new LDAPAuthModule().getAuthType());
  }

  /**
   * Returns <code>true</code> if the current module is the Datatel
   * authentication implementation.
   * 
   * @return <code>true</code> if the current module being used is the Datatel
   *         one, <code>false</code> otherwise
   * @see DatatelAuthModule
   */
  public static boolean isDatatel()
  {
    return MODULE != null
      && getAuthType().equals(new DatatelAuthModule().getAuthType());
  }

  /**
   * Allows retrieval of the most-recent error message received by the
   * authentication manager.
   * 
   * @return the error message if one exists, otherwise <code>null</code>
   */
  public String getErrorMessage()
  {
    return _message;
  }

  /**
   * Returns <code>true</code> if the current module is an external
   * authentication implementation.
   * 
   * @return <code>true</code> if the current module being used is the external
   *         one, <code>false</code> otherwise
   * @see ExternalAuthModule
   */
  public static boolean isExternalAuth()
  {
    return MODULE != null
      && getAuthType().equals(new ExternalAuthModule().getAuthType());
  }

  /**
   * Retrieves the default login URI, depending on whether the Ultra UI is
   * enabled.
   * 
   * @return the URI that will be used for login
   */
  public static String getDefaultLoginUri()
  {
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      return "login-ultra.jsp";
    }
    else
    {
      return "login.jsp";
    }
  }

  /**
   * Retrieves the login URI stored in the "url_to_login" system registry
   * value, if a context is available.
   * 
   * @return the login URI, or <code>null</code> if there is no context or no
   *         registry value
   */
  private static String getLoginUri()
  {
    ContextManager ctxMgr;
    Context ctx;
    String loginUri = null;

    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      ctx = ctxMgr.getContext();

      if(ctx != null)
        loginUri =
          SystemRegistryUtil.getString("url_to_login", null);
    }
    catch(Exception e)
    {
      BbResourceBundle bundle =
        BundleManagerFactory.getInstance().getBundle("security");
      throw new RuntimeException(bundle.getString("security.context.mgr.unavailable"));
    }

    return loginUri;
  }

  /**
   * Generates a challenge token and persists it for the current session.
   * 
   * @return the challenge token, the empty string if challenge/response is
   *         not in use, or <code>null</code> if the token could not be
   *         persisted
   */
  public String generateChallenge()
  {
    try
    {
      // Any failure reading the configuration is treated the same as challenge/response being
      // switched off: the empty string means no challenge.
      if (!HttpAuthConfig.getInstance(MODULE.getAuthType()).getUseChallenge())
      {
        return "";
      }      
    }
    catch (Exception e)
    {
      return "";
    }
    
    String token = RDBMSAuthUtil.generateChallenge();

    try
    {
      // -1 would only stay if the stub were null, but a constructor result can never be null, so
      // the session key is always read.
      long sessionId = -1;  
      SessionStub sessionStub = new SessionStub(_req);
      
      if (sessionStub != null)
      {
        sessionId = sessionStub.getSessionKey();
      }
      
      RDBMSAuthUtil.persistChallengeToken(token, sessionId); 
      
      return token;
    }
    catch (BbSecurityException bse)
    {
      LogServiceFactory.getInstance().logDebug("Error occurred while attempting to generate challenge",
        bse);

      // A null return means the token was generated but could not be stored, which is different
      // from "" (challenge not in use).
      return null;
    }
  }

  /**
   * Returns <code>true</code> if a user is an "internal" user: currently,
   * the "integration" user.
   * 
   * @param user
   *          the user to verify
   * @return <code>true</code> if the user is an internal user;
   *         <code>false</code> otherwise
   */
  private static boolean isInternalUser(User user)
  {
    // The user must be persisted (id set) as well as named "integration"; an unsaved user with
    // that name does not count.
    return user != null
      && user.getId().isSet()
      && "integration".equals(user.getUserName());
  }
  
  /**
   * Retrieves the value of the <code>user_id</code> parameter, if 
   * present on the current request. 
   * 
   * @return If present, the value of <code>user_id</code>; otherwise, 
   *         <code>null</code>.
   */
  private String getUserIdParam()
  {
    return _req.getParameter("user_id");
  }
  
  /**
   * Retrieves the account information that was validated for logging in.
   * 
   * @return The User object representing the actual account used for login;
   *         in the case of guest access this may be distinct from the user
   *         credentials provided in the request.
   */
  public User getAuthenticationAccount()
  {
    return _user;
  }
}
