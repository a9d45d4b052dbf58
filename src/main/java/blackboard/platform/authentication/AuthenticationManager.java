package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The AuthenticationManager may be used to access Blackboard Authentication API methods, as well as a few
 * customized methods that facilitate the authentication process.
 *
 */
@PublicAPI
public interface AuthenticationManager
{
  /**
   * Same factory as AuthenticationManagerEx, so both interfaces yield the same implementation.
   */
  public static final IFactory<? extends AuthenticationManager> Factory = 
      AuthenticationManagerEx.Factory;

  /**
   * Validates a user's username and password. 
   * 
   * If the credentials are valid, a ValidationSummary is returned that contains
   * the User object related to the valid credentials. 
   * 
   * If the credentials are invalid, a unsuccessful ValidationSummary is returned that contains the 
   * corresponding invalid credentials message. 
   * 
   * @param username The username
   * @param password The password
   * @param request The servlet request. This can be useful for determining things like the remote
   *                host from which the request is coming. 
   *                The request can only be <b>null</b> if this method is being called in a nonweb
   *                context.
   * @return A ValidationSummary, representing the value of a validation attempt. 
   * 
   */
  ValidationSummary validateUser(String username, 
                                   String password, 
                                   HttpServletRequest request);

  /**
   * Returns the login URL that this system uses.
   * 
   * @param returnUrl Where to redirect the user after successfully logging in.
   * @return The login URL.
   */
  String getLoginUrl(String returnUrl);

  
  /**
   * Retrieves a user object based on the username and authentication provider
   * provided.
   * @param username The username (canonical from the point of view of the auth 
   *   provider) associated with the desired user.
   * @param provider The provider to compare with the desired user to make
   *   sure they match.
   * @return The users with username <code>username</code> and provider 
   *   <code>provider</code>.
   */
  User findUser(String username, 
                AuthenticationProvider provider);
  
  /**
   * Redirect the user to the appropriate location after a successful login.
   *  
   * @param req The servlet request.
   * @param res The servlet response.
   * @param defaultReturnUrl A suggested default return URL. If no return URL has been specified through other means, this one is used.
   * @throws IOException If an I/O error occurs.
   */
  void redirectAfterLogin(HttpServletRequest req, HttpServletResponse res, String defaultReturnUrl) throws IOException;
  
}
