/*
 * Clears a fixed set of cookies through CookieUtil.removeCookie: the servlet JSESSIONID session
 * cookie plus locale, high-contrast style, session id and client cache cookies.
 */
package blackboard.platform.session.impl;

import blackboard.platform.session.CookieKiller;
import blackboard.platform.session.CookieUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlatformCookieKiller implements CookieKiller
{
  private static final String JSESSIONID_COOKIE = "JSESSIONID";

  public PlatformCookieKiller()
  {
  }

  public void killCookies(HttpServletRequest request, HttpServletResponse response)
  {
    // The servlet container's own session cookie is held in a constant, while the rest are written
    // inline.
    CookieUtil.removeCookie(request, response, JSESSIONID_COOKIE);
    CookieUtil.removeCookie(request, response, "guest.session.locale");
    CookieUtil.removeCookie(request, response, "blackboard.personal.style.high.contrast");
    CookieUtil.removeCookie(request, response, "session_id");
    CookieUtil.removeCookie(request, response, "s_session_id");
    CookieUtil.removeCookie(request, response, "session_id");
    CookieUtil.removeCookie(request, response, "web_client_cache_guid");
  }
}
