package blackboard.platform.session.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.session.CookieKiller;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper to abstract statically calling manager for the CookieKiller
 */
public class CookieKillerHelper
{
  /** Singleton instance getter */
  public static final IFactory<CookieKillerHelper> Factory = SingletonFactory.getFactory(CookieKillerHelper.class);

  /**
   * Kill cookies using every CookieKiller registered on the server
   * 
   * @param request
   *          The request
   * @param response
   *          The response
   */
  public void killCookies(HttpServletRequest request, HttpServletResponse response)
  {
    // Get any CookieKillers registered on the server
    Collection<CookieKiller> cookieKillers = ExtensionRegistryFactory.getInstance()
        .getExtensions("blackboard.platform.cookieKiller");
    // Every extension registered under blackboard.platform.cookieKiller runs, in the order the
    // registry returns them. With none registered, no cookies change.
    for (CookieKiller ck : cookieKillers)
    {
      // Kill all the cookies
      ck.killCookies(request, response);
    }
  }

}
