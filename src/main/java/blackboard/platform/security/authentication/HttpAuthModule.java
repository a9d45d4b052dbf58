package blackboard.platform.security.authentication;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>HttpAuthModule</code> is the interface that must be implemented
 * by authentication plugins. It allows developers to write authentication
 * modules that are used by the Blackboard authentication framework to
 * validate client requests.
 * 
 * @see BaseAuthenticationModule
 * @see HttpAuthManager
 * @see HttpAuthConfig
 */
@PublicAPI
public interface HttpAuthModule
{
  /**
   * Initializes an authentication module. Developers are responsible for
   * initializing their modules such that they are primed and ready to accept
   * authentication requests when this method returns.
   * 
   * @param cfg
   *          the configuration service field for this package
   * @throws IllegalStateException
   *           thrown if/when there is a problem initializing the authentication
   *           module
   */
  public void init(ConfigurationService cfg)
    throws IllegalStateException;

  /**
   * Performs the necessary steps to authenticate the user making the request.
   * 
   * @param request
   *          this request object
   * @param response
   *          this response object
   * @throws BbSecurityException
   *           thrown if the user is not properly authenticated, or if a
   *           problem retrieving configuration information occurs
   * @throws BbAuthenticationFailedException
   *           if authentication with the supplied credentials fails
   * @throws BbCredentialsNotFoundException
   *           if no credentials are specified
   * 
   * @return The validated user id.
   */
  public String doAuthenticate(HttpServletRequest request,
    HttpServletResponse response)
    throws BbSecurityException, BbAuthenticationFailedException,
    BbCredentialsNotFoundException;

  /**
   * Performs any module-level operations necessary to terminate the user's
   * session. For some modules, this may be a no-op method.
   * 
   * @param request
   *          this request object
   * @param response
   *          this response object
   * 
   * @throws BbSecurityException
   *           thrown if there is a general error logging the user out
   */
  public void doLogout(HttpServletRequest request,
    HttpServletResponse response)
    throws BbSecurityException;

  /**
   * Requests authentication of the user for the current request.
   * 
   * @param request
   *          this request object
   * @param response
   *          this response object
   * 
   * @throws BbSecurityException
   *           thrown if there is a configuration or general system error
   *           handling the supplied request
   */
  public void requestAuthenticate(HttpServletRequest request,
    HttpServletResponse response)
    throws BbSecurityException;

  /**
   * Returns the constant that uniquely identifies this authentication type.
   * 
   * @return The authentication type
   */
  public String getAuthType();

  /**
   * Retrieves an array of configuration parameter keys that will be used by
   * the module for configuration information.
   * 
   * @return The array of property keys used by the module
   */
  public String[] getPropKeys();
  
  /**
   * Specifies the configuration that will be used for configuring the 
   * authentication module.
   * 
   * @param cfg
   *          the configuration object that will be used for authentication
   */
  public void setConfig(HttpAuthConfig cfg);
  
  /**
   * Determines whether errors resulting from a failure to establish the user
   * account should be suppressed on first load for the given request.
   *
   * @param request
   *          this request object
   * @return <code>true</code> if an error should be suppressed for first load.
   */
  public boolean suppressFirstLoadError(HttpServletRequest request);
}
