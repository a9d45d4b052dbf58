package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.LicenseUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.BbSessionType;
import blackboard.platform.session.CookieUtil;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.platform.session.impl.NullSession;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.newrelic.api.agent.NewRelic;

import java.io.IOException;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Filter used to perform per request initialization of the Blackboard session
 * and Context objects.  Additionally the filter makes sure that database
 * connections and ThreadLocal variable are cleaned up after the request is
 * done with processing.
 */
public class RequestSessionFilter
    implements Filter
{
  private static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";
  private static final String X_FRAME_OPTIONS = "X-Frame-Options";

  /**
   * Name of cookie for session management.
   */
  public static final String SESSION_COOKIE = "session_id";
  /**
   * Cookie name used when the request is secure. It is issued only over HTTPS so that pages served
   * over SSL still receive a session id.
   */
  public static final String SECURED_SESSION_COOKIE = "s_session_id";
  /**
   * Same name as SESSION_COOKIE, so file-server and normal session cookies share one browser
   * cookie slot and overwrite each other.
   */
  public static final String FILE_SESSION_COOKIE = SESSION_COOKIE;
  /**
   * Name of cookie to store guid used by the ContentSystem for cached assets.
   */
  public static final String WEB_CLIENT_CACHE_GUID_COOKIE = "web_client_cache_guid";

  // Attribute is used to track the nesting level for this request.
  private static final String REQUEST_NESTING_COUNT = "RequestSessionFilter.nestingCount";

  /**
   * Response header to communicate both the Blackboard product and version.
   */
  public static final String PRODUCT_HEADER = "X-Blackboard-product";
  /**
   * Registry key to find the software title.
   */
  public static final String SOFTWARE_TITLE_KEY = "software_title";
  /**
   * Registry key to find the release number for the software.
   */
  public static final String RELEASE_NUMBER_KEY = SystemRegistryUtil.SystemInfoRegistryKey.release_number.name();
  /**
   * Attribute set on the request telling JSP to render for HTML5.
   */
  public static final String HTML5_KEY = "blackboard.jsp.HTML5";

  /**
   * User Id.
   */
  public static final String NEWRELIC_USER_ID_PARAM = "BbUserId";

  /**
   * Session Id.
   */
  public static final String NEWRELIC_SESSION_ID_PARAM = "BbSessionId";

  // keys used in setting up logging attributes
  private static final String LOG_USER_PK1 = "user-pk1";
  private static final String LOG_THREAD_NAME = "thread-name";

  /**
   * Response header to communicate the Blackboard app server instance.
   */
  private static final String APP_MACHINE_NAME = "X-Blackboard-appserver";

  /**
   * Stores the software title and release number.
   */
  private static String PRODUCT_STRING;

  /**
   * Used to store the machine name we're running on.
   */
  private static String MACHINE_NAME;

  /**
   * Off sends no-cache headers, Implicit sends no-proxy-cache headers and Explicit allows caching.
   * Each value maps to one RequestUtil call in doFilter.
   */
  private enum CacheState
  {
    Off,
    Explicit,
    Implicit
  }

  /**
   * This runs once when the class loads. Configuration read here is fixed for the life of the
   * class, and a failure only leaves the header values null.
   */
  static 
  {
    initClickjackingProtectionHeaderValues();
  }

  private static String XFRAME_OPTIONS_VALUE;

  /**
   * Value of the 'Content-Security-Policy' frame-ancestors header, or null if none is configured.
   */
  private static String CSP_FRAME_ANCESTORS_VALUE;

  /**
   * Fills the two clickjacking header values from configuration. Any exception is logged and
   * swallowed, so an empty or bad setting just means that header is not sent.
   */
  private static void initClickjackingProtectionHeaderValues()
  {
    try
    {
      ClickjackingProtectionHelper helper = new ClickjackingProtectionHelper();

      // Set the X-FRAME-OPTIONS header value (Also known as the 'clickjacking header')
      String xFrameOptions = ConfigurationServiceFactory.getInstance().
          getBbProperty("bbconfig.headers.X-Frame-Options");
      if (StringUtil.notEmpty(xFrameOptions))
      {
        XFRAME_OPTIONS_VALUE = helper.getXFrameOptionsHeaderValue(xFrameOptions);
      }

      // Set the Content-Security-Policy frame-ancestors directive's value (Also known as the 'clickjacking header')
      String cspFrameAncestors = ConfigurationServiceFactory.getInstance().
          getBbProperty("bbconfig.headers.CSP.frame-ancestors");
      if (StringUtil.notEmpty(cspFrameAncestors))
      {
        CSP_FRAME_ANCESTORS_VALUE = helper.getCspFrameAncestorsHeaderValue(cspFrameAncestors);
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to init clickjacking protection response header values", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void init(FilterConfig filterConfig) {
  }

  private void setHTML5Flag(ServletRequest request)
  {
    if(SystemRegistryUtil.getBoolean(HTML5_KEY,true))
      request.setAttribute(HTML5_KEY, Boolean.TRUE);
  }

  /**
   * Pins a connection to the current thread's DB nexus.  This means that
   * subsequent queries will all re-use the same connection.
   */
  protected void pinDatabaseConnection()
  {
    ConnectionManager.getDefaultInstance().pinConnection();
  }

  /**
   * Performs the filter operation.  This method handles per-request setup
   * work to create and populate a Context object.  The work performed by this
   * filter is done:
   * <br>1) Create Context for this request
   * <br>2) Initialize database connections
   * <br>3) Setup ThreadLocal values as needed by the request
   * <br>4) Clean up database connections (done in finally block)
   * <br>5) Clear all ThreadLocal values (done in final block)
   * <br>6) Clean up the current thread's Context (done in final block)
   *
   *{@inheritDoc}
   */
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException
  {
    // Only HTTP traffic gets a session, context or cleanup. Any other request or response passes
    // straight through.
    if ((res instanceof HttpServletResponse) && (req instanceof HttpServletRequest))
    {
      HttpServletRequest request = (HttpServletRequest)req;
      HttpServletResponse response = (HttpServletResponse)res;

      // This stays null if setup fails before the thread is renamed. revertThreadName then leaves
      // the name unchanged.
      String oldThreadName = null;
      try
      {
        // Reserve a connection to the database for this request
        pinDatabaseConnection();

        // Figure out where in the filtering stack this method is operating
        incrementRequestNestingCount(request);

        // Invalidate any container session that was requested through the URL
        if (request.isRequestedSessionIdFromURL())
        {
          // Passing false means no new container session is created just so it can be invalidated.
          HttpSession session = request.getSession(false);
          if (session != null)
          {
            session.invalidate();
          }
        }

        // Wrap the request to strip off the jsessionid item
        HttpServletRequest wrappedRequest = new RequestSessionFilterRequest(request);
        HttpServletResponse wrappedResponse = new RequestSessionFilterResponse(response);

        // There might be a request that doesn't trigger context init
        boolean sentSessionCookies = false;
        // Requests that need no context skip cookie handling, so they always report that no
        // session cookies were sent.
        if (RequestContextUtil.get().contextInitNeeded(wrappedRequest.getRequestURI()))
        {
          sentSessionCookies = initRequestContext(wrappedRequest, wrappedResponse);
        }

        // Set thread name to provide more context
        oldThreadName = setThreadName();

        // configure response headers based on request type
        CacheState cacheSetting = getCacheStateForRequest(wrappedRequest, sentSessionCookies);
        // The cache headers must be set before chain.doFilter, while the response is still
        // uncommitted.
        switch (cacheSetting)
        {
        case Implicit:
          RequestUtil.setNoProxyCache(wrappedResponse);
          break;
        case Off:
          RequestUtil.setNoCache(wrappedResponse);
          break;
        case Explicit:
          RequestUtil.setCache(wrappedResponse);
          break;
        default:
          break;
        }

        setClickjackingProtectionResponseHeaders(wrappedResponse);

        setHTML5Flag(wrappedRequest);

        // Continue down the chain
        chain.doFilter(wrappedRequest, wrappedResponse);
      }
      finally
      {
    	// Restore the original thread name
    	revertThreadName(oldThreadName);

        // Unwind the filter chain level
        long count = decrementRequestNestingCount(request);

        // Bottom of the chain/request
        if (count == 0)
        {
          // Cleanup happens only when the outermost invocation unwinds, such as after a forward or
          // include that re-enters this filter. Cleaning up earlier would release the pinned
          // connection and purge the context that the outer request still uses.
          try
          {
            cleanupRequest(request);
          }
          catch (Exception e)
          {
            // Cleanup errors are logged and not rethrown, so they cannot replace an exception
            // already coming from the chain.
            LogServiceFactory.getInstance().logError("Exception while cleaning up request", e);
          }
        }
      }
    }
    else
    {
      chain.doFilter(req, res);
    }
  }

  private void setClickjackingProtectionResponseHeaders(HttpServletResponse wrappedResponse)
  {
    if (StringUtil.notEmpty(XFRAME_OPTIONS_VALUE))
    {
      wrappedResponse.setHeader(X_FRAME_OPTIONS, XFRAME_OPTIONS_VALUE);
    }

    if (StringUtil.notEmpty(CSP_FRAME_ANCESTORS_VALUE))
    {
      wrappedResponse.setHeader(CONTENT_SECURITY_POLICY, CSP_FRAME_ANCESTORS_VALUE);
    }
  }

  /**
   * Increment the nesting count for this request.
   *
   * @param request
   * @return The new nesting count.
   */
  private long incrementRequestNestingCount(HttpServletRequest request)
  {
    Long count = (Long)request.getAttribute(REQUEST_NESTING_COUNT);
    // The first entry starts at 1. Each nested pass through this filter adds one, for example 1
    // becomes 2 on a forward.
    count = (count == null) ? 1 : count + 1L;
    request.setAttribute(REQUEST_NESTING_COUNT, count);
    return count;
  }

  /**
   * Decrements the nesting count for this request.
   *
   * @param request
   * @return The new nesting count.
   */
  private long decrementRequestNestingCount(HttpServletRequest request)
  {
    Long count = (Long)request.getAttribute(REQUEST_NESTING_COUNT);
    // A missing attribute is treated as 0, which still triggers cleanup.
    count = (count == null) ? 0 : count - 1L;
    request.setAttribute(REQUEST_NESTING_COUNT, count);
    return count;
  }

  /**
   * Cleans up the current request by clearing all the Context for the current
   * Thread and purging any db connections for the current Thread.
   * @param request The request being processed.
   */
  private void cleanupRequest(HttpServletRequest request)
  {
    try
    {
      // Connections are released first. The finally block makes sure the context is purged even if
      // the release throws.
      BbDatabase.releaseAllConnectionsOnThreadAndLogLeaks(getRequestUrl(request));
    }
    finally
    {
      ContextManagerFactory.getInstance().purgeContext();
    }
  }

  /**
   * Returns the URL for this request.
   * @param request
   * @return The URL for this request.
   */
  private String getRequestUrl(HttpServletRequest request)
  {
    String url = request.getRequestURI();
    if (null != request.getQueryString())
    {
      return url + "?" + request.getQueryString();
    }
    return url;
  }

  /**
   * Called once the context has been set up.  The logging attributes
   * in the request object are populated or updated.
   *
   * @param hreq
   */
  private void updateRequestForLogging(HttpServletRequest hreq)
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    Context ctx = cm.getContext();
    // The user key is written only for a set user id, so anonymous requests carry no user-pk1
    // attribute.
    if (ctx.getUserId().isSet())
      hreq.setAttribute(LOG_USER_PK1, ctx.getUserId().toExternalString());

    hreq.setAttribute(LOG_THREAD_NAME, Thread.currentThread().getName());
  }

  /**
   * Populates the Context for this Thread from the request.
   * @param hreq
   * @param hres
   *
   * @return true if we set any session cookies, false otherwise
   */
  private boolean initRequestContext(HttpServletRequest hreq, HttpServletResponse hres)
  {
    try
    {
      // Force the request encoding to be UTF-8
      if (null == hreq.getCharacterEncoding())
      {
        hreq.setCharacterEncoding("UTF-8");
      }

      // The context must exist before setThreadName and updateRequestForLogging run, because both
      // read it from ContextManager.
      Context ctx = ContextManagerFactory.getInstance().setContext(hreq);
      hreq.setAttribute("bbContext", ctx);
      ctx.setAttribute("http.response", hres);

      setCustomHeader(hres);

      updateRequestForLogging(hreq);

      // Check if we need to set the session cookies
      BbSession curSession = BbSessionManagerServiceFactory.getInstance().getSession(hreq);
      // NullSession means no session cookie matched. Only an authenticated real session gets its
      // cookie reissued.
      boolean receivedCookie = !(curSession instanceof NullSession);
      boolean sentCookies = false;
      if (receivedCookie && curSession.isAuthenticated())
      {
        boolean sendSessionCookie = shouldSendSessionCookie(hreq);
        if (sendSessionCookie)
        {
          // Don't send new cookie if this is a logout request
          if(!"/webapps/login".equals(hreq.getContextPath()))
          {
            SessionCookieUtil.addSessionCookie(hreq, hres);
            sentCookies = true;
          }
        }
      }
      return sentCookies;
    }
    catch (Exception e)
    {
      // Any failure is logged only at debug level and reported as no cookies sent. The request
      // then continues without a context.
      LogServiceFactory.getInstance().logDebug("RequestSessionFilter.initRequestContext()", e);
      return false;
    }
  }

  /**
   * Returns true only for URIs that are not cacheable and are outside the content system, Wiris
   * and course archive paths.
   */
  private boolean shouldSendSessionCookie(HttpServletRequest hreq)
  {
    // Don't give out session cookies for anonymous accessible resources
    if (RequestContextUtil.get().isCacheable(hreq.getRequestURI()))
    {
      return false;
    }

    // Don't issue new session cookies for content system or Wiris URLs, or the archive for a course
    if (!isContentSystemUrl(hreq) && !isWirisUrl(hreq))
    {
      return !isCourseArchiveUrl(hreq);
    }

    return false;
  }

  /**
   * Cacheable URIs default to Explicit. They are forced Off for content-system, course-archive and
   * private course content, or when session cookies were just set.
   */
  private CacheState getCacheStateForRequest(HttpServletRequest request, boolean sentSessionCookies)
  {
    CacheState cacheSetting;

    // explicit cache if requested
    boolean isCacheableRequest = RequestContextUtil.get().isCacheable(request.getRequestURI());
    if (isCacheableRequest)
    {
      cacheSetting = CacheState.Explicit;

      // check for conditions that we always dis-allow caching for,
      // including requests where session cookies were set
      if (isContentSystemUrl(request))
      {
        cacheSetting = CacheState.Off;
      }
      else if (isCourseArchiveUrl(request))
      {
        cacheSetting = CacheState.Off;
      }
      else if (isPrivateCourseContentUrl(request))
      {
        cacheSetting = CacheState.Off;
      }
      else if (sentSessionCookies)
      {
        cacheSetting = CacheState.Off;
      }

    }
    else
    {
      cacheSetting = CacheState.Off;
    }

    // Check if this request is secure and needs proxy caching
    if (request.isSecure() && CacheState.Off == cacheSetting
        && (!sentSessionCookies || "POST".equalsIgnoreCase(request.getMethod())))
    {
      cacheSetting = CacheState.Implicit;
    }

    return cacheSetting;
  }

  private boolean isContentSystemUrl(HttpServletRequest hreq)
  {
    return hreq.getContextPath().startsWith("/bbcswebdav");
  }

  private boolean isWirisUrl(HttpServletRequest hreq)
  {
    // These URLS never get cached, and need a session cookie
    return hreq.getRequestURI().contains("/webapps/vtbe-tinymce/app/editor") ||
           hreq.getRequestURI().contains("/webapps/vtbe-tinymce/wiris/");
  }

  private boolean isCourseArchiveUrl(HttpServletRequest hreq)
  {
    return hreq.getContextPath().startsWith("/courses") && hreq.getRequestURI().contains("/archive");
  }

  /**
   * Some course content URLs are dependent on a session cookie, and can not be cached
   * @param hreq
   * @return true if the URL is course content outside of /ppg/
   */
  private boolean isPrivateCourseContentUrl(HttpServletRequest hreq)
  {
    // Strip any embedded session before checking the path
    String url = UrlUtil.unformatEmbeddedSessionUrl(hreq.getRequestURI());
    String coursesRoot = "/courses/";
    return url.startsWith(coursesRoot) && !hreq.getRequestURI().contains("/ppg/");

  }

  /**
   * Method to set the app server header and, when available, the product header.
   * 
   * @param response
   */
  private void setCustomHeader(HttpServletResponse response)
  {
    // Looked up once and cached in a static field. A failed lookup is stored as "-error-" and is
    // never retried.
    if(MACHINE_NAME == null)
    {
      try
      {
        MACHINE_NAME = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.fullhostname", null);
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to load machine name from configuration", e);
        MACHINE_NAME = "-error-";
      }
    }
    response.setHeader(APP_MACHINE_NAME, MACHINE_NAME);

    // Cached only when non-empty. Nothing is stored when both lookups fail, so the build is
    // retried on the next request.
    if(PRODUCT_STRING == null)
    {
      StringBuilder productString = new StringBuilder();
      try
      {
        String softwareTitle = SystemRegistryUtil.getRawString(SOFTWARE_TITLE_KEY, null);
        if (null != softwareTitle)
        {
          productString.append(softwareTitle);
        }
      }
      catch(Exception knfe)
      {
        LogServiceFactory.getInstance().logDebug("Couldn't get software_title from SystemRegistry!", knfe);
      }
      try
      {
        // This appends a leading space even when no title was found, so a build-only string starts
        // with " ".
        productString.append(" ").append(LicenseUtil.getBuildNumber());
      }
      catch(Exception knfe)
      {
        LogServiceFactory.getInstance().logDebug("Couldn't get release_number from SystemRegistry!", knfe);
      }
      if (productString.length() == 0)
      {
        // Can't do anything to the header
        return;
      }
      // A title of "Learn" with build 9.1 gives "Learn 9.1".
      PRODUCT_STRING = productString.toString();
    }
    response.setHeader(PRODUCT_HEADER, PRODUCT_STRING);
  }

  /**
   * Push user details to thread for more visibility into thread dumps.
   * Also sets user information into NewRelic for troubleshooting.
   * @return original thread name
   */
  private String setThreadName()
  {
    try
    {
      // The original name is returned so the finally block in doFilter can restore it. Pooled
      // threads would otherwise keep this request's user id.
      Thread thread = Thread.currentThread();
      String oldName = thread.getName();

      StringBuilder threadName = new StringBuilder(oldName);

      Context context = ContextManagerFactory.getInstance().getContext();

      String userIdStr = context.getUserId().toExternalString();
      threadName.append(": userId=").append(userIdStr);
      NewRelic.addCustomParameter(NEWRELIC_USER_ID_PARAM, userIdStr);

      BbSession session = context.getSession();
      if(null != session)
      {
        String sessionStr = session.getBbSessionIdMd5();
        threadName.append(", sessionId=").append(sessionStr);
        if(StringUtil.notEmpty(sessionStr))
        {
          NewRelic.addCustomParameter(NEWRELIC_SESSION_ID_PARAM, sessionStr);
        }
      }

      thread.setName(threadName.toString());

      return oldName;
    }
    catch(UnsetContextException e)
    {
      // No context means the name is left unchanged, and null makes revertThreadName do nothing.
      return null;
    }
  }

  private void revertThreadName(String oldThreadName)
  {
    if (null != oldThreadName)
    {
      Thread.currentThread().setName(oldThreadName);
    }
  }

  /* (non-Javadoc)
   * @see javax.servlet.Filter#destroy()
   */
  public void destroy() {
  }

  /**
   * Fetches the session id hash value in string matching the BbSession.getBbSessionIdMd5() result.
   *
   * @param request
   * @param secured If true only fetch the secured session cookie and returns the value.
   *
   * @return The used md5 session id portion of the session cookie.  Null if no session cookie found.
   */
  public static String getSessionHash(HttpServletRequest request, boolean secured)
  {
    Cookie sessionCookie = getSessionCookie(request, secured);
    if (null != sessionCookie)
    {
      // For file-server requests the cookie holds the file-server id. It is looked up as a
      // FileServer session so the normal session hash can be returned. This is null if no session
      // is found.
      if (RequestContextUtil.get().isFileServerRequest(request))
      {
        BbSessionImpl session = SessionDAO.Factory.getInstance().loadSession(sessionCookie.getValue(),
            BbSessionType.FileServer);
        return (session == null ? null : session.getBbSessionIdMd5());
      }
      else
      {
        return sessionCookie.getValue();
      }
    }
    return null;
  }

  /**
   * Returns a session cookie value that should be used based on secure flag and request URL.  Session
   * cookies with invalid values are not included in results.  If more than one session cookie exists,
   * the first found in the list is returned.
   *
   * @param request
   * @return The session cookie or null if none found.
   */
  public static Cookie getSessionCookie(HttpServletRequest request)
  {
    // The cookie name follows the scheme, so HTTPS requests look only at s_session_id.
    return getSessionCookie(request, request.isSecure());
  }

  /**
   * Returns a session cookie value that should be used based on the secure parameter and request
   * URL.  Session cookies with invalid values are not included in results.  If more than one
   * session cookie exists, the first found in the list is returned.
   *
   * @param request
   * @param secured True if a secured session is requested.
   * @return The session cookie or null if none found.
   */
  public static Cookie getSessionCookie(HttpServletRequest request, boolean secured)
  {
    String cookieName = secured ? SECURED_SESSION_COOKIE : SESSION_COOKIE;
    Set<Cookie> cookies = CookieUtil.getCookies(request, cookieName, false);

    // Return the first non-null, non-invalid value found
    for (Cookie cookie : cookies)
    {
      String value = cookie.getValue();
      // Values of two characters or fewer are skipped as invalid, and so are null values.
      if (null != value && value.length() > 2)
      {
        return cookie;
      }
    }

    // Fall back to the file server session cookie
    if (RequestContextUtil.get().isFileServerRequest(request))
    {
      cookies = CookieUtil.getCookies(request, FILE_SESSION_COOKIE, false);
      // Return the first non-null, non-invalid value found
      for (Cookie cookie : cookies)
      {
        String value = cookie.getValue();
        if (null != value && value.length() > 2)
        {
          return cookie;
        }
      }
    }
    return null;
  }

}
