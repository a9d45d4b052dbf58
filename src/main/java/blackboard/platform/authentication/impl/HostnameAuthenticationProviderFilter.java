package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.AbstractUsernamePasswordAuthenticationProviderFilter;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.UsernamePasswordValidationChain;

import javax.servlet.http.HttpServletRequest;

/**
 * Filters the authentication providers based on the hostnameallowed setting of the authentication provider.
 */
public class HostnameAuthenticationProviderFilter extends AbstractUsernamePasswordAuthenticationProviderFilter
{

  /**
   * Extension id under which this filter is registered.
   */
  public static final String EXTENSION_ID = "blackboard.platform.hostnameAuthenticationProviderFilter";

  /**
   * Checks if the specified authentication provider allows the host name of the request.
   *
   * @param ap
   *          The AuthenticationProvider. Cannot be null.
   * @param chain
   *          The username/password validation chain.
   * @param request
   *          The HttpServletRequest. Cannot be null.
   * @return <code>true</code> if the specified authentication provider can be used for the request's host name;
   *         otherwise,<code>false</code> .
   */
  @Override
  public boolean checkAuthenticationProvider(AuthenticationProvider ap, UsernamePasswordValidationChain chain,
      HttpServletRequest request)
  {
    // Is the request's host name allowed for this authentication provider?
    return ap.isHostAllowed(request.getServerName());
  }

}
