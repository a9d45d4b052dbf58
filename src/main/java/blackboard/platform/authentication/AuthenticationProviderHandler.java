package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

import java.util.List;

/** 
 * Implementations of this interface allow Authentication Providers to customize
 * the configuration and login experiences in the Learning System.
 * These are supplied via the <code>"blackboard.platform.authProviderHandler"</code>
 * extension point.  
 * <p>
 * In simple cases where the username and password are sent to the Authentication
 * Provider for validation, implementers supply a {@link UsernamePasswordValidator}
 * in order to perform validation against the provider.
 * <p>
 * In redirect cases, implementers provide a login URL in the
 * {@link AuthenticationProviderHandler#getLoginUrl} method to direct the user to a
 * login page where they can provide their credentials.
 *  
 */
@PublicAPI
public interface AuthenticationProviderHandler
{
  /**
   * Key under which handler implementations are registered; provider extension ids select among
   * them.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.authProviderHandler";
  
  /**
   * USER_PASS handlers must supply a validator; REDIRECT handlers must supply a login URL.
   */
  public static enum AuthenticationMode
  {
    USER_PASS,
    REDIRECT
  }

  /**
   * Returns the display name of this alternate auth system.  Just gives a human-readable name
   * for the particular type of PA (e.g. "LDAP").
   * 
   * @return the name of this auth type
   */
  public String getDisplayName();
  
  /**
   * Gets the Extension ID for the Auth Provider Handler implementation.
   * 
   * @return the extension id
   */
  public String getExtensionId();
  
  /**
   * Define the authentication mode for this provider.
   */
  public AuthenticationMode getAuthenticationMode();
  
  /**
   * If true, an "edit" link will be provided for this authentication provider type. This should be true
   * if you implement the {@link #getSettingsUrl} method. 
   */
  public boolean hasSettingsUrl();
  
  /**
   * Returns the URL for modifying the settings on the specified provider.
   * If this value is null, then an edit link will not displayed.
   *
   * @param ap The authentication provider
   * @param isEdit Whether an existing provider is being edited.
   */
  public String getSettingsUrl(AuthenticationProvider ap, boolean isEdit);
  
  /**
   * Additional links to display on the Login Module
   * @param ap
   */
  public List<AuthenticationProviderHandlerLink> getCustomLinks(AuthenticationProvider ap);
  
  /**
   * Specific implementation for the username password authentication.  Implementations of this
   * interface should override this method if the AuthenticationType is username/password.
   * 
   * @param ap
   */
  public UsernamePasswordValidator getUsernamePasswordValidator(AuthenticationProvider ap);
  
  /** 
   * Implementations of this interface should return the URL that will be redirected off to 
   * to login through this provider.   This may be a full URL to a third-party system such as
   * a CAS server, or a system-local URL.
   * @param ap An instance of the AuthenticationProvider whose handler this is
   * @param returnTo The URL that the user should be returned to after login.
   * @return The URL to redirect to in order to login through this provider.
   */
  public String getLoginUrl(AuthenticationProvider ap, String returnTo);
  
  /** 
   * Implementations of this interface should return the URL that will be redirected off to 
   * to logout through this provider.
   * 
   * If the provider does any processing through services outside of Blackboard, this should redirect
   * to the corresponding URL for those. For instance this could redirect to a CAS logout page. 
   * 
   * If the provider does all its processing within Blackboard, this can just return the value of the
   * <code>returnTo</code> parameter. 
   * 
   * If the provider doesn't have any auth state or doesn't have enough information to perform a logout,
   * simply return null.
   * 
   * @param ap
   * @param returnTo
   */
  public String getLogoutUrl(AuthenticationProvider ap, String returnTo);
  
  /**
   * @return If implementations of this interface also support users changing their passwords, they should return true
   *         from this method.
   */
  public boolean supportsChangingPassword();
  
}
