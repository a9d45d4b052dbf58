package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.BbSessionType;
import blackboard.util.StringUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class for managing session cookies.
 *
 */
public class SessionCookieUtil
{
  /**
   * 15 × 365 × 86400 = 473040000 seconds, with no leap days counted.
   */
  public static final int LONG_COOKIE_TIMEOUT = 473040000; // 15 years in seconds
  static final String PERSISTENT_COOKIE_KEY = "bbcms_auth_use_persist_cookies";

  /**
   * Adds the session cookie to the response.  The request type and secured flag are
   * used to determine which version of the cookie, if any are needed.
   * @param req
   * @param res
   * @param session
   */
  public static void addSessionCookie(HttpServletRequest req, HttpServletResponse res, BbSession session)
  {
    if (RequestContextUtil.get().isFileServerRequest(req))
    {
      // File-server requests get the file-server id under the shared session_id name. Otherwise
      // the normal id is used.
      addSessionCookie(res, session.getBbFileServerSessionIdMd5(), BbSessionType.FileServer);
    }
    else
    {
      addSessionCookie(res, session.getBbSessionIdMd5(), BbSessionType.Normal);
    }

    // Add the secure session cookie if this request is secured, this is needed so when logins take
    // take place we get the cookie as the browser doesn't sent unsecured cookies to SSL pages.
    if (req.isSecure())
    {
      // This is sent in addition to the normal cookie, never instead of it.
      addSessionCookie(res, session.getBbSecureSessionIdMd5(), BbSessionType.Secure);
    }
  }

  public static void addSessionCookie(HttpServletRequest req, HttpServletResponse res)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(req);
    // This branch runs only if the session service returns null.
    if (null == session)
    {
      LogServiceFactory.getInstance().logDebug("No session found in request");
      return;
    }

    addSessionCookie(req, res, session);
  }

  private static void addSessionCookie(HttpServletResponse res, String value, BbSessionType type)
  {
    // An empty or null id adds no cookie at all.
    if (StringUtil.notEmpty(value))
    {
      res.addCookie(buildSessionCookie(value, type));
    }
  }

  /**
   * Returns the appropriate session id hash for the session and request.  The returned value
   * will either be the normal session value or the secured session value.
   *
   * @param req
   * @param session
   * @return The session id hash value.
   */
  public static String getSessionId(HttpServletRequest req, BbSession session)
  {
    if (req.isSecure())
    {
      return session.getBbSecureSessionIdMd5();
    }
    return session.getBbSessionIdMd5();

  }

  /**
   * Returns the cookie name based on a session type.
   *
   * @param type The cookie name for this session type is returned.
   * @return The cookie name for the session type given.
   */
  private static String getCookieName(BbSessionType type)
  {
    // The file type is checked first, so a type that is both file and secure is named session_id.
    return type.isFileType() ? RequestSessionFilter.FILE_SESSION_COOKIE : (type.isSecureType() ?
        RequestSessionFilter.SECURED_SESSION_COOKIE : RequestSessionFilter.SESSION_COOKIE);
  }

  /**
   * Convenience method that builds a cookie for the session Id.
   *
   * @param sessionId The session id to use in building the cookie.
   * @param isSecure If true, then a secure cookie is returned.
   * @return A cookie configured with the session id.
   */
  public static Cookie buildSessionCookie(String sessionId, boolean isSecure)
  {
    return isSecure ? buildSessionCookie(sessionId, BbSessionType.Secure) : buildSessionCookie(
        sessionId, BbSessionType.Normal);
  }

  /**
   * Builds a session cookie corresponding to the session type parameter passed in.
   * 
   * @param sessionId The session id value.
   * @param type Determines the name and cookie properties.
   * @return A cookie with the session id, properly named and setup based on the session type.
   */
  public static Cookie buildSessionCookie(String sessionId, BbSessionType type)
  {
    Cookie sessionCookie = new Cookie(getCookieName(type), sessionId);
    sessionCookie.setPath("/");

    boolean usePersistentCookie = false;
    try
    {
      // Any failure reading the flag is logged and falls back to a browser-session cookie.
      usePersistentCookie = usePersistentContentSystemCookies();
    }
    catch (Exception pe)
    {
      String msg = String.format("Exception occurred while getting %s", PERSISTENT_COOKIE_KEY);
      LogServiceFactory.getInstance().logError(msg, pe);
    }

    // set cookie expiration time
    if (usePersistentCookie)
    {
      // Set max age to ~ 15 years. this way it actually won't expire for what will seem like a perpetuity
      sessionCookie.setMaxAge(LONG_COOKIE_TIMEOUT);
    }
    else
    {
      // A negative value means that the cookie is not stored persistently and will be deleted when the Web browser exits.
      sessionCookie.setMaxAge(-1);
    }

    // Allow cookie to be sent only over SSL if type is secure
    if (type.isSecureType())
    {
      sessionCookie.setSecure(true);
    }

    // Every session cookie is HttpOnly, so scripts on the page cannot read it.
    sessionCookie.setHttpOnly(true);
    return sessionCookie;
  }

  /**
   * Get content-system flag to use persistent cookies for auth
   * default => false
   * @return true if persistent cookies should be used
   */
  private static boolean usePersistentContentSystemCookies()
  {
    return SystemRegistryUtil.getBoolean(PERSISTENT_COOKIE_KEY, false);
  }
}
