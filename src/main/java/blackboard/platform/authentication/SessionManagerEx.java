package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.platform.authentication.impl.SessionManagerImpl;
import blackboard.platform.security.PluginPermission;
import blackboard.platform.session.BbSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Use this to perform various operations on a session or to obtain information on a session.
 * To construct an instance:
 * <pre>
 * SessionManagerEx sessionManager = SessionManagerEx.Factory.getInstance();
 * </pre>
 */
public interface SessionManagerEx extends SessionManager
{
  /**
   * The factory is built from SessionManagerImpl.getInstance() when this interface is initialised.
   * Because SessionManager.Factory reuses it, every caller of either interface gets that one
   * object.
   */
  public static final IFactory<SessionManagerEx> Factory = SingletonFactory.getFactory(SessionManagerImpl.getInstance());

  /**
   * Attaches an anonymous guest user to a session.
   *
   * @param session                the session to attach to, or null
   */
  @PluginPermission(type="attribute", name="sessionmanager", actions="set")
  void attachGuestToSession(BbSession session);

	/**
	 * Creates an authenticated session.
	 * @param httpRequest
	 * @param httpResponse
	 * @param user
	 * @param authenticationProvider
	 * @param userKey
	 * @return Authenticated session
	 */
	@PluginPermission(type="attribute", name="sessionmanager", actions="set")
	BbSession createAuthenticatedSession(HttpServletRequest httpRequest, HttpServletResponse httpResponse, User user, AuthenticationProvider authenticationProvider, String userKey);
}
