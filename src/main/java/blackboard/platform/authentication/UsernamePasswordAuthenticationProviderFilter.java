package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

import javax.servlet.http.HttpServletRequest;

@PublicAPI
public interface UsernamePasswordAuthenticationProviderFilter
{
  /**
   * Extension point id for filters that decide, per request, whether a given username/password
   * provider is tried.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.authUserPassFilter";

  /**
   * This tells from username and password, whether this authentication provider
   * should be used.
   *
   * @param authprov
   * @param validationChain
   * @param request
   * @return boolean
   */
  public boolean checkAuthenticationProvider(AuthenticationProvider authprov, UsernamePasswordValidationChain validationChain, HttpServletRequest request);
}
