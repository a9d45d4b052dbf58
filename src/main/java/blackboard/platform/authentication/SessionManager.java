package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.security.PluginPermission;
import blackboard.platform.session.BbSession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Use this to perform various operations on a session or to obtain information on a session.
 * To construct an instance:
 * <pre>
 * SessionManager sessionManager = SessionManager.Factory.getInstance();
 * </pre>
 */
@PublicAPI
public interface SessionManager 
{
  /**
   * Resolves through SessionManagerEx.Factory, so callers of either interface share the same
   * SessionManagerImpl instance.
   */
  public static final IFactory<? extends SessionManager> Factory = SessionManagerEx.Factory;
 
  /**
   * Attaches a user to a session.
   *
   * @param user                   user to attach
   * @param authenticationProvider used to search for existing sessions, or null
   * @param session                the session to attach to, or null
   * @param userKey                the unique login identifier for the user, or null
   * @param httpRequest            the http request context, or null
   */
  @PluginPermission(type="attribute", name="sessionmanager", actions="set")
  void attachUserToSession(User user, AuthenticationProvider authenticationProvider, BbSession session, String userKey, HttpServletRequest httpRequest);

  /**
   * Removes the specified session.  This method can be used to prohibit a user from logging
   * in with their specific user name (i.e. the User record has had the logins disabled). 
   * 
   * @param session     the session to remove
   * @param reason      the reason for the removal: LogoutReason.LOGOUT, LogoutReason.LOGINDISABLED, etc...
   * @param httpRequest optional
   */
  @PluginPermission(type="attribute", name="sessionmanager", actions="set")
  void removeSession(BbSession session, String reason, HttpServletRequest httpRequest);

  /**
   * Gets the Authentication Provider used by this session.
   *
   * @param session
   * @return The Authentication Provider or null if this was a guest session.
   */
  @PluginPermission(type="attribute", name="sessionmanager", actions="get")
  AuthenticationProvider getLoginAuthenticationProvider(BbSession session);

  /**
   * Returns the session for the current context (thread local).  When called from the context of
   * an http request thread, the session will include the http session (because the http request
   * will have loaded it), and the session can be used to access the http request parameters and
   * attributes (which in turn may be funnelled into the http session).  Code that is not executed
   * from within the context of an http request should use this call first, and if a session is
   * required, the session should be created from handle.
   *
   * @return A session in the current context, or null if no session has been loaded.
   */
  @PluginPermission(type="attribute", name="sessionmanager", actions="get")
  BbSession getContextSession();
  
  /**
   * Obtains the session for the specified http request/response objects.  A new
   * session object will be created if no such session exists.
   * 
   * @param httpRequest
   * @param httpResponse
   * @return the session for the request
   */
  @PluginPermission(type="attribute", name="sessionmanager", actions="get")
  BbSession getSession(HttpServletRequest httpRequest, HttpServletResponse httpResponse);
  
  /**
   * Obtains the session for the specified md5 session identifier.
   * 
   * @param md5SessionId
   * @return the session with that identifier
   */
  @PluginPermission(type="attribute", name="sessionmanager", actions="get")
  BbSession getSessionByMd5Id(String md5SessionId);
  
  /**
   * Logout the bb session for the specified HttpSession.
   * 
   * @param httpRequest
   * @param httpResponse
   * @param reason
   */
  @PluginPermission(type="attribute", name="sessionmanager", actions="set")
  void logoutSession(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String reason);
  
  /**
   * Sessions are looked up by tenant id together with global key. As with the other methods here,
   * lookups require the "get" action on the sessionmanager plugin permission, while calls that
   * attach, remove or log out sessions require "set".
   */
  @PluginPermission(type="attribute", name="sessionmanager", actions="get")
  List<BbSession> getSessionsByGlobalKey(String tenantId, String globalKey);
}
