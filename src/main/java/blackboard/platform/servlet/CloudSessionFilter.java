/*
 * Rebuilds a platform session from signed X-Blackboard-Session-* request headers, and turns the
 * session cookies the application writes back into response headers. doFilter wraps the request,
 * checks the HMAC-SHA1 signature over those headers with the configured shared secret, then loads
 * the session or inserts one under the signed id. It registers that session with the session
 * manager and adds a matching session cookie to what getCookies returns. The response wrapper
 * drops the plain session cookie and converts the secure one into session, XSRF, site, timeout and
 * user headers, or into a removal header when the cookie expires.
 */
package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.NonceUtil;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.platform.session.impl.SessionInvalidationTask;
import blackboard.util.Hex;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;

public class CloudSessionFilter implements Filter
{
  public static final String SESSION_ID_HEADER = "X-Blackboard-Session-Id";
  public static final String USER_ID_HEADER = "X-Blackboard-Session-User";
  public static final String SITE_ID_HEADER = "X-Blackboard-Session-Site";
  public static final String XSRF_HEADER = "X-Blackboard-Session-XSRF";
  public static final String SIGNATURE_HEADER = "X-Blackboard-Session-Signature";
  public static final String TIMEOUT_HEADER = "X-Blackboard-Session-Timeout";
  public static final String REMOVE_SESSION_HEADER = "X-Blackboard-Remove-Session";
  public static final String SUPPRESS_SESSION_UPDATE_HEADER = "X-Blackboard-Session-Suppress-Update";

  /**
   * HMAC key for the header signatures, read once in init; signHeaders uses its UTF-8 bytes.
   */
  private String _sharedSecret;

  @Override
  public void init(FilterConfig filterConfig)
  {
    _sharedSecret = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cloud.router.secret");
    // A missing or empty secret makes init throw, so the filter cannot start without a signing
    // key.
    if (StringUtil.isEmpty(_sharedSecret))
      throw new IllegalArgumentException("bbconfig.cloud.router.secret not set");
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    // Non-HTTP traffic passes through unwrapped; HTTP requests are wrapped even when they carry no
    // valid session headers, in which case the wrapper adds no cookie.
    if (req instanceof HttpServletRequest && res instanceof HttpServletResponse)
    {
      ContextManager cmF = ContextManagerFactory.getInstance();
      // Recorded before wrapping so the finally block purges the context only when none was set on
      // entry, leaving a caller's context in place.
      boolean contextAlreadySet = cmF.isContextSet();
      try
      {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;

        CloudSessionServletRequest wrappedReq = wrapRequest(request);
        // Must run before the chain sees the request, because it puts the session on the request
        // and creates the cookie that getCookies later appends.
        wrappedReq.attachValidatedSession();

        req = wrappedReq;
        res = wrapResponse(request, response);
      }
      finally
      {
        if (!contextAlreadySet)
          cmF.purgeContext();
      }
    }

    // Runs after the finally block, so the chain gets the wrapped objects but not any context that
    // was set up while wrapping.
    chain.doFilter(req, res);
  }

  @Override
  public void destroy()
  { }

  CloudSessionServletRequest wrapRequest(HttpServletRequest request)
  {
    return new CloudSessionServletRequest(request);
  }

  CloudSessionServletResponse wrapResponse(HttpServletRequest request, HttpServletResponse response)
  {
    return new CloudSessionServletResponse(request, response);
  }

  @VisibleForTesting
  String getSharedSecret()
  {
    return _sharedSecret;
  }

  /**
   * Inner rather than static so that signHeaders can read the filter's shared secret; it holds the
   * cookie built from the validated session.
   */
  class CloudSessionServletRequest extends HttpServletRequestWrapper
  {
    private final HttpServletRequest _request;
    private Cookie _sessionCookie;
    /**
     * Set by getBbSession when the session had to be recreated, and consumed once by
     * attachValidatedSession.
     */
    private boolean resurrectedBbSessionJustNow = false;

    public CloudSessionServletRequest(HttpServletRequest request)
    {
      super(request);

      _request = request;
    }

    /**
     * This should be done before attempting to do anything related to
     * identifying the session (i.e. dealing with the session cookie).
     */
    public void attachValidatedSession()
    {
      BbSessionImpl session = getBbSession();
      if (session != null)
      {
        // For a recreated session, the internal session key is published as the int-session-id
        // request attribute, and the flag is reset so this happens only once.
        if (resurrectedBbSessionJustNow)
        {
          resurrectedBbSessionJustNow = false;
          _request.setAttribute("int-session-id", String.valueOf(session.getBbSessionKey()));
        }

        BbSessionManagerServiceEx sessionMgr = BbSessionManagerServiceExFactory.getInstance();
        sessionMgr.setSession(_request, session);

        // The cookie value is the secure id MD5, which for a recreated session is the id taken
        // from the signed headers.
        _sessionCookie = SessionCookieUtil.buildSessionCookie(session.getBbSecureSessionIdMd5(), true);
      }
    }

    @Override
    public Cookie[] getCookies()
    {
      // Without a validated session the container's array, possibly null, is returned unchanged;
      // otherwise a null array becomes empty first, so a request with no cookies returns exactly
      // one.
      Cookie[] cookies = super.getCookies();

      if (_sessionCookie == null)
        return cookies;

      if (cookies == null)
        cookies = new Cookie[0];

      List<Cookie> cookieList = new ArrayList<>(Arrays.asList(cookies));
      cookieList.add(_sessionCookie);
      return cookieList.toArray(new Cookie[cookieList.size()]);
    }

    Map<String, String> extractSessionHeaders()
    {
      // Case-insensitive keys let lookups by the constant header names match whatever case the
      // client sent.
      Map<String, String> map = new CaseInsensitiveMap();

      for (String key : Collections.list(getHeaderNames()))
      {
        // Only names with this prefix are collected, so X-Blackboard-Remove-Session and
        // Suppress-Session-Timestamp-Update are never part of the signed set.
        if (StringUtils.startsWithIgnoreCase(key, "X-Blackboard-Session-"))
        {
          String value = getHeader(key);
          map.put(key, value);
        }
      }

      return map;
    }

    /**
     * Builds canonical text by sorting the names, lowercasing each and joining name:value pairs
     * with commas, e.g. Id abc and User u1 give
     * x-blackboard-session-id:abc,x-blackboard-session-user:u1. It returns the hex HMAC-SHA1 of
     * that text, or null when signing fails.
     */
    String signHeaders(Map<String, String> headers)
    {
      List<String> keys = new ArrayList<>(headers.keySet());
      Collections.sort(keys);

      List<String> pairs = new ArrayList<>();
      for (String key : keys)
      {
        String value = headers.get(key);
        pairs.add(key.toLowerCase() + ":" + value);
      }
      String data = StringUtil.join(pairs, ",");

      try
      {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(_sharedSecret.getBytes("UTF-8"), mac.getAlgorithm()));

        byte[] result = mac.doFinal(data.getBytes("UTF-8"));
        return new Hex(result).toString();
      }
      catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e)
      {
        LogServiceFactory.getInstance().logError("Failed to sign", e);
        return null;
      }
    }

    Map<String, String> getValidatedHeaders()
    {
      Map<String, String> headers = extractSessionHeaders();

      // The signature is removed before recomputing so it is not part of the signed data; a
      // request without one is ignored without logging.
      String signature = headers.remove(SIGNATURE_HEADER);
      if (signature == null)
      {
        return null;
      }

      String expectedSignature = signHeaders(headers);
      // Any mismatch rejects every header, including the case where signing failed and the
      // expected value is null.
      if (!signature.equals(expectedSignature))
      {
        LogServiceFactory.getInstance().logError("Invalid cloud session signature");
        return null;
      }

      return headers;
    }

    BbSessionImpl getBbSession()
    {
      try
      {
        // Every failure, from a bad signature to a database error, yields null, so the request
        // goes on without a session instead of failing.
        Map<String, String> headers = getValidatedHeaders();
        if (headers == null)
          return null;

        String sessionId = headers.get(SESSION_ID_HEADER);
        if (sessionId == null)
        {
          LogServiceFactory.getInstance().logError("Signed cloud session headers are missing session id");
          return null;
        }

        BbSessionImpl session = loadSession(sessionId);
        // A signed id that is unknown locally is recreated instead of rejected.
        if (session == null)
        {
          session = resurrectBbSession(headers);
          resurrectedBbSessionJustNow = true;
        }
        else
        {
          // For an existing session only the XSRF token is refreshed; the stored user and
          // fingerprint are left as they are.
          attachXsrfToken(headers, session);
        }

        return session;
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to build session", e);
        return null;
      }
    }

    private BbSessionImpl loadSession(String sessionId) throws PersistenceException
    {
      // Access-time updates are skipped only when this unsigned header parses as true in any case
      // (e.g. True); an absent header or any other value updates the time.
      boolean updateAccessTime = !Boolean.valueOf(_request.getHeader("Suppress-Session-Timestamp-Update"));
      return BbSessionManagerServiceExFactory.getInstance().loadSession(sessionId, true, updateAccessTime);
    }

    // Recreates a session that is known to the signed headers but missing locally
    BbSessionImpl resurrectBbSession(Map<String, String> headers) throws Exception
    {
      BbSessionManagerServiceEx sessionMgr = BbSessionManagerServiceExFactory.getInstance();

      BbSessionImpl session;
      String sessionId = headers.get(SESSION_ID_HEADER);
      try
      {
        // The signed id becomes the secure id MD5, while the plain, file-server and one-time ids
        // get fresh hashes.
        session = new BbSessionImpl();
        session.setBbSecureSessionIdMd5(sessionId);
        session.setBbSessionIdMd5(sessionMgr.generateSessionHash());
        session.setBbFileServerSessionIdMd5(sessionMgr.generateSessionHash());
        session.setBbFileOneTimeSessionIdMd5(sessionMgr.generateSessionHash());

        SessionDAO.Factory.getInstance().insertSession(session);
      }
      catch (Exception e)
      {
        // When a message in the failure's cause chain mentions sessions_ak3, the session is
        // reloaded by id instead; any other failure, or a reload that finds nothing, rethrows the
        // original exception.
        if (isSessionIdConstraintViolation(e))
          session = loadSession(sessionId);
        else
          session = null;

        if (session == null)
          throw e;
      }

      // The fingerprint is taken from this request before any user is authenticated onto the
      // session.
      sessionMgr.generateSessionFingerprint(_request, session);

      String userUuid = headers.get(USER_ID_HEADER);
      // Without a user header the recreated session stays unauthenticated; with one, the user
      // loaded by that UUID is authenticated onto it.
      if (StringUtil.notEmpty(userUuid))
      {
        User user = UserDbLoader.Default.getInstance().loadByUuid(userUuid);
        sessionMgr.authenticateSession(user, session);
      }

      attachXsrfToken(headers, session);

      return session;
    }

    /**
     * Checks each message down the cause chain recursively until one contains the text or the
     * chain ends.
     */
    private boolean isSessionIdConstraintViolation(Throwable t)
    {
      if (t.getMessage() != null && t.getMessage().contains("sessions_ak3"))
        return true;

      if (t.getCause() != null)
        return isSessionIdConstraintViolation(t.getCause());

      return false;
    }

    private void attachXsrfToken(Map<String, String> headers, BbSessionImpl session)
    {
      String xsrf = headers.get(XSRF_HEADER);
      if (StringUtil.notEmpty(xsrf))
      {
        session.setGlobalKey(NonceUtil.AJAX_NONCE_KEY, xsrf);
      }
    }

    @VisibleForTesting
    void setSessionCookie(Cookie sessionCookie)
    {
      _sessionCookie = sessionCookie;
    }
  }

  /**
   * Intercepts the cookies the application adds and replaces the session cookies with headers,
   * leaving all other cookies alone.
   */
  static class CloudSessionServletResponse extends HttpServletResponseWrapper
  {
    private final HttpServletRequest _request;
    private final HttpServletResponse _response;

    public CloudSessionServletResponse(HttpServletRequest request, HttpServletResponse response)
    {
      super(response);

      _request = request;
      _response = response;
      // Pass the request's suppress-timestamp-update flag on in the response headers
      if (Boolean.valueOf(_request.getHeader("Suppress-Session-Timestamp-Update")))
        _response.setHeader(SUPPRESS_SESSION_UPDATE_HEADER, Boolean.TRUE.toString());
    }

    @Override
    public void addCookie(Cookie cookie)
    {
      // The plain session_id cookie never reaches the client, s_session_id is converted into
      // headers, and every other cookie passes through unchanged.
      switch (cookie.getName())
      {
        case "session_id":
          // the plain session cookie is dropped
          break;

        case "s_session_id":
          transformSessionCookie(cookie);
          break;

        default:
          super.addCookie(cookie);
          break;
      }
    }

    void transformSessionCookie(Cookie cookie)
    {
      try
      {
        // A max age of 0 is the deletion form of a cookie, so it becomes the removal header; any
        // other age, negative included, sends the session headers. Failures are logged and
        // swallowed, in which case no session header is sent.
        if (cookie.getMaxAge() == 0)
          removeSession();
        else
          sendSession(cookie.getValue());
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to process the outgoing cookie", e);
      }
    }

    void sendSession(String sessionId) throws PersistenceException
    {
      _response.setHeader(SESSION_ID_HEADER, sessionId);
      // The XSRF value is the request's AJAX nonce, which resurrectBbSession and attachXsrfToken
      // store back on the session from a later request's signed header.
      _response.setHeader(XSRF_HEADER, NonceUtil.getAjaxNonce(_request));

      String siteId = SystemRegistryUtil.getString("bb_cloud_site_id", null);
      if (StringUtil.notEmpty(siteId))
        _response.setHeader(SITE_ID_HEADER, siteId);

      // Reported in whole seconds with truncation, e.g. 1,799,999 ms gives 1799.
      int timeoutMillis = SessionInvalidationTask.getSessionTimeout();
      int timeoutSeconds = (timeoutMillis / 1000);
      _response.setHeader(TIMEOUT_HEADER, String.valueOf(timeoutSeconds));

      // The user header is set only when the current context has a user, and carries the UUID that
      // resurrectBbSession reads back.
      User user = ContextManagerFactory.getInstance().getContext().getUser();
      if (user != null)
      {
        String userUuid = user.getUuid();
        _response.setHeader(USER_ID_HEADER, userUuid);
      }
    }

    void removeSession()
    {
      _response.setHeader(REMOVE_SESSION_HEADER, "true");
    }
  }
}
