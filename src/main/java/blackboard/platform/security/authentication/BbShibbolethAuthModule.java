package blackboard.platform.security.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Reads the external user name from the header named by SHIB_REMOTE_USER_KEY instead of a login
 * form.
 */
@PublicAPI
public class BbShibbolethAuthModule extends ExternalAuthModule
{
  private static final String SHIB_AUTH_TYPE = "shib";

  private static final String SHIB_REMOTE_USER_KEY = "shib-ep-bbuser-name";

  /**
   * Replaces the use_challenge key of the base module with this module's own account keys.
   */
  private static final String[] PROP_KEYS =
    new String[] { IMPL_CLASS_KEY,
                   "user_account",
                   "def_key",
                   };

  
  /**
   * External authentication type: shib.
   * 
   * @see blackboard.platform.security.authentication.ExternalAuthModule#getAuthType()
   */
  public String getAuthType()
  {
    return SHIB_AUTH_TYPE;
  }

  
  /**
   * Returns the Shibboleth HTTP header key for external user validation by 
   * Blackboard.
   * 
   * @return that HTTP header key for Shibboleth user, i.e., SHIB_REMOTE_USER_KEY
   * @see blackboard.platform.security.authentication.ExternalAuthModule#getRemoteUserKey()
   */
  protected String getRemoteUserKey()
  {
    return SHIB_REMOTE_USER_KEY;
  }
  
  /**
   * Returns the property keys required for each configuration object.
   * 
   * @see blackboard.platform.security.authentication.BaseAuthenticationModule#getPropKeys()
   */
  public String[] getPropKeys()
  {
    return PROP_KEYS;
  }

  /**
   * Allows external authentication fallback to RDBMS authentication.
   * 
   * @see blackboard.platform.security.authentication.ExternalAuthModule#getErrorFallbackToBb()
   */
  protected boolean getErrorFallbackToBb()
  {
    // An error in external authentication falls back to Blackboard's own password check.
    return true;
  }
  
  /**
   * Disallows fallback to Blackboard authentication when the user is not found.
   * 
   * @return false
   * @see blackboard.platform.security.authentication.ExternalAuthModule#getUserNotFoundFallbackToBb()
   */
  protected boolean getUserNotFoundFallbackToBb()
  {
    // A user unknown to the external source is rejected outright, with no fallback to a local
    // password.
    return false;
  }

}
