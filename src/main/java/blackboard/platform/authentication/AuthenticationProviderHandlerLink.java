package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Contains information about a custom link provided by an authentication provider handler for 
 * display on the Login Page.
 *
 */
@PublicAPI
public class AuthenticationProviderHandlerLink
{
  private final String _url;
  private final String _localizedName;
  
  /**
   * Both values are kept as given, without checks; null is accepted.
   */
  public AuthenticationProviderHandlerLink(String url, String localizedName)
  {
    _url = url;
    _localizedName = localizedName;
  }

  /**
   * @return the url
   */
  public String getUrl()
  {
    return _url;
  }

  /**
   * @return the localizedName
   */
  public String getLocalizedName()
  {
    return _localizedName;
  }
  
}
