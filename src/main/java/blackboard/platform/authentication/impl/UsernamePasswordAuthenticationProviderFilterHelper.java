/*
 * Decides whether an authentication provider may take part in a username/password attempt by
 * running it past every registered provider filter. A single shared instance is reached through
 * Factory.
 */
package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.UsernamePasswordAuthenticationProviderFilter;
import blackboard.platform.authentication.UsernamePasswordValidationChain;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class UsernamePasswordAuthenticationProviderFilterHelper
{
  /**
   * Returns true if the provider passes all filters.
   */
  public boolean providerPassesFilters(AuthenticationProvider ap,
                                        UsernamePasswordValidationChain chain,
                                        HttpServletRequest request)
  {
    List<UsernamePasswordAuthenticationProviderFilter> filters =
      AuthenticationExtensionHelper.Factory.getInstance().getAllUsernamePasswordAuthenticationProviderFilters();
    
    // Filters run in the order the extension helper lists them. The first one that returns false
    // ends the loop, so later filters are never consulted. With no filters registered, the
    // provider passes.
    for (UsernamePasswordAuthenticationProviderFilter filter : filters)
    {
      if (!filter.checkAuthenticationProvider(ap, chain, request))
      {
        return false;
      }
    }
    
    return true;
  }
  
  public static final IFactory<UsernamePasswordAuthenticationProviderFilterHelper> Factory = 
    SingletonFactory.getFactory(UsernamePasswordAuthenticationProviderFilterHelper.class);
}
