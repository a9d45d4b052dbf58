package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicAPI
public interface CookieKiller
{
  /**
   * Name of the extension point that CookieKiller implementations register under.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.cookieKiller";
  
  /**
   * Kill all cookies defined by this plugin.
   * @param req
   * @param rsp
   */
  public void killCookies(HttpServletRequest req, HttpServletResponse rsp);

}
