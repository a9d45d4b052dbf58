package blackboard.platform.servlet;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.DataType;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.HttpAuthUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentication filter.  Provides basic behavior for securing webapps servlets and plugins.
 * <p>
 * Subclasses must implement requiresAuthorization() and getDataType(), which will be called to determine whether to
 * perform authorization for a particular request.
 */
public abstract class BaseAuthFilter implements Filter
{
  /**
   * Request attribute key for storing the request uri.
   */
  public static final String REQUEST_URI = "request.uri";

  /**
   * Name of the request attribute for marking if the authorization is already done. If the authorization is
   * already done, the authorization checks of this filter are bypassed.
   */
  private static final String AUTH_FILTER_AUTHORIZATION_DONE = "auth.filter.authorization_done";

  /**
   * Map that describes which auth handler secures a particular data type.
   */
  protected Map<DataType, AuthHandler> _authMap;

  /**
   * Determine whether the given request has to be authorized.
   */
  protected abstract boolean requiresAuthorization(HttpServletRequest request);

  /**
   * Maps a session-stripped request URI to the data type whose handler in _authMap decides access.
   */
  protected abstract DataType getDataType(String requestUri);

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(FilterConfig config) throws ServletException
  {
    // Starts empty; subclasses fill it after calling this, or every authorization check fails for
    // lack of a handler.
    _authMap = new HashMap<DataType, AuthHandler>();
  }

  @Override
  public void destroy()
  {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain chain)
      throws IOException, ServletException
  {
    // Non-HTTP requests throw ClassCastException here, before any check.
    HttpServletRequest request = (HttpServletRequest) sRequest; //will throw if you aren't http
    HttpServletResponse response = (HttpServletResponse) sResponse;
    // Once one auth filter has passed a request, later auth filters in the chain skip all checks.
    if (isRequestAlreadyAuthenticated(request) || !isRelevantForThisFilter(request))
    {
      // request is already authenticated or filter is not relavant for this request, continue filter chain.
      chain.doFilter(request, response);
      return;
    }
    try
    {
      String uri = request.getRequestURI();
      // An empty URI is refused outright rather than passed to subclasses.
      if (uri == null || uri.length() == 0)
      {
        LogServiceFactory.getInstance().logDebug("BaseAuthFilter: Request is empty.");
        //we have a problem!
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      else if (uri.lastIndexOf('/') == uri.length() - 1)
      {
        //this is a security precaution
        LogServiceFactory.getInstance().logDebug("BaseAuthFilter: Invalid URI " + uri);
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      //depending on the subclass either perform authorization or not
      if (requiresAuthorization(request))
      {
        // not authorized - depending on user's authentication status either send redirect or forbidden:
        boolean authorized = passesSecurity(request);
        if (!authorized)
        {
          LogServiceFactory.getInstance().logDebug("BaseAuthFilter: User does not have authorization.");
          // A logged-in user who fails gets an AccessException, while an anonymous user is sent to
          // login instead.
          if (HttpAuthUtil.getCurrentUser() != null)
          {
            // authenticated but not authorized:
            throw new AccessException("User does not have authorization", "");
          }
          else
          {
            //not authenticated - send redirect:
            HttpAuthUtil.sendLoginRedirect(request, response);
            return;
          }
        }
      }
      // if we got here we either authorized the user or we shouldn't be using this filter anyway, so let
      // the request through.
      ignoreOtherAuthFilter(sRequest);
      chain.doFilter(request, response);
    }
    catch (Exception e)
    {
      // Every checked exception, including the AccessException above, leaves as an unchecked
      // wrapper.
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * Establish if current filter is relevant for the specific request
   *
   * @param request the servlet request
   * @return {@code true} if filter is relevant `{@code false} otherwise.
   */
  protected boolean isRelevantForThisFilter(HttpServletRequest request)
  {
    return true;
  }

  protected boolean isRequestAlreadyAuthenticated(ServletRequest request)
  {
    return request.getAttribute(AUTH_FILTER_AUTHORIZATION_DONE) != null;
  }

  protected void ignoreOtherAuthFilter(ServletRequest request)
  {
    request.setAttribute(AUTH_FILTER_AUTHORIZATION_DONE, Boolean.TRUE);
  }

  /**
   * Checks if the current user is authorized to view this page.
   */
  private boolean passesSecurity(HttpServletRequest req)
  {
    //don't allow non-standard requests due to security concerns
    String method = req.getMethod();
    // Only POST, GET and HEAD can pass; any other method is refused even for public pages.
    if (!("post".equalsIgnoreCase(method) || "get".equalsIgnoreCase(method) ||
          "head".equalsIgnoreCase(method)))
    {
      return false;
    }

    // Public pages skip both the session and the entitlement check.
    return isPublic(req) || (isAuthenticated(req) && isAuthorized(req, req.getRequestURI()));
  }

  /**
   * Determine whether the request can be shown to the public without entitlement check.  Default is false.  Subclasses
   * can override.
   * <p>
   * Use this method sparingly. A situation in which an endpoint needs to be public may indicate a need to refactor.
   *
   * @param req The servlet request.
   * @return true if user does not need to be authenticated to view page, false if user needs to be authenticated.
   */
  protected boolean isPublic(HttpServletRequest req)
  {
    return false;
  }

  /**
   * Determine whether the request is from an authenticated user.
   *
   * @param request The servlet request.
   * @return true if user is authenticated, false if not.
   */
  protected boolean isAuthenticated(HttpServletRequest request)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    return session.isAuthenticated();
  }

  /**
   * Determine whether the request is authorized correspondingly to the provided context and name
   *
   * @param req        the servlet request
   * @param requestUri the request page URI
   * @return true if authorized, false if not.
   */
  public boolean isAuthorized(HttpServletRequest req, String requestUri)
  {
    try
    {
      AuthHandler handler = getAuthHandler(requestUri);
      // With no handler for the data type access is refused, and any exception also counts as
      // refused.
      if (handler == null)
      {
        return false;
      }
      return handler.isAuthorized();
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logError("authorization check failed", exc);
      return false;
    }
  }

  protected AuthHandler getAuthHandler(String requestUri)
  {
    // Session tokens embedded in the URL are removed before the URI is stored and mapped, so both
    // see the plain path.
    requestUri = UrlUtil.unformatEmbeddedSessionUrl(requestUri);
    //Store the request uri in the context
    ContextManagerFactory.getInstance().getContext().setAttribute(REQUEST_URI, requestUri);
    DataType dType = getDataType(requestUri);
    //pick the right auth handler
    AuthHandler handler = _authMap.get(dType);

    //no handler could be found for the specified DataType - this is a bad situation
    if (handler == null)
    {
      LogServiceFactory.getInstance().logDebug("Handler not found for: " + dType);
    }
    return handler;
  }
}
