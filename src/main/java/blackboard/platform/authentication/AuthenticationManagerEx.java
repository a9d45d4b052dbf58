package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.authentication.impl.AuthenticationManagerImpl;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

/**
 * Custom client interface that provides additional methods on top of what's in
 * AuthenticationManager
 *
 */
public interface AuthenticationManagerEx extends AuthenticationManager
{
  /**
   * Singleton backed by AuthenticationManagerImpl; callers needing one-time logins use this
   * instead of AuthenticationManager.Factory.
   */
  public static final IFactory<? extends AuthenticationManagerEx> Factory =
      SingletonFactory.getFactory(AuthenticationManagerImpl.class);

  /**
   * Creates a one time login for the specified username
   * @param username
   * @param entryCode
   * @param expires
   * @throws KeyNotFoundException
   */
  AuthenticationOneTimeLogin createOneTimeLogin(String username, String entryCode, Calendar expires)
      throws KeyNotFoundException;

  /**
   * Checks the one time login ticket whether is exists and is still valid
   * @param ticket
   * @param request
   */
  boolean isValidOneTimeLoginTicket(String ticket, HttpServletRequest request);

  /**
   * Validates a one time login ticket together with the code entered by the user.
   *
   * @param ticket The ticket
   * @param entryCode The code entered by user (either user password or access code)
   * @param request The servlet request. This can be useful for determining things like the remote
   *                host from which the request is coming.
   *                The request can only be <b>null</b> if this method is being called in a nonweb
   *                context.
   * @return User, or null if the credentials are invalid
   */
  User validateOneTimeLogin(String ticket,
                            String entryCode,
                            HttpServletRequest request);
}
