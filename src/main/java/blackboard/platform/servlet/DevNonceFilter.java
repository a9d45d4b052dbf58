package blackboard.platform.servlet;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.ext.NonceCheckExclusionExtension;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter to check for and help locate any endpoints that are not correctly
 * adding a nonce to their application logic. A static development-mode switch
 * turns the checking on and off.
 */
public class DevNonceFilter implements Filter
{
  private static final String NONCE_CHECKED = "development.mode.nonce.checked";
  /**
   * These fields are static and unsynchronized, so every filter instance and request thread shares
   * one mode and one set of logged paths.
   */
  private static boolean _devMode = false;
  private static Set<String> _loggedPaths = new HashSet<String>();

  public void destroy()
  {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    try {
      if (_devMode && response instanceof HttpServletResponse) {
        HttpServletResponse hresponse = (HttpServletResponse) response;
        // The header is added before the chain runs, while the response is most likely still
        // uncommitted.
        hresponse.addHeader("X-Blackboard-noncefilter", Boolean.toString(_devMode));
      }
      chain.doFilter(request, response);
    }
    finally {
      // The check sits in finally, so it also runs when the chain throws, and only after
      // downstream code has had its chance to call recordNonceCheck.
      if (_devMode && request instanceof HttpServletRequest && response instanceof HttpServletResponse
          && ("POST".equals(((HttpServletRequest) request).getMethod()))) {
        // if this request was a POST and the above code has not flipped the
        // flag attribute, then there was no nonce check
        Boolean checked = (Boolean) request.getAttribute(NONCE_CHECKED);
        // A missing attribute counts the same as false, meaning no nonce check was recorded for
        // this request.
        if ((checked == null) || !checked.booleanValue()) {
          HttpServletRequest hrequest = (HttpServletRequest) request;
          String requestUri = hrequest.getRequestURI();
          String queryString = UrlUtil.constructQueryString(hrequest);
          // this message is a "best effort" warning; the developer has to
          // figure out whether this is really an issue. Known safe places
          // are excluded by the rules in the function below.
          if (!knownSafePOSTorLoggedAlready(hrequest, requestUri)) {
            // The log line always holds a "?", even when the query string is empty.
            LogServiceFactory.getInstance().logWarning("NONCEWARNING: No nonce check on: " + requestUri + "?" + queryString);
          }
        }
      }
    }
  }
  
  /**
   * Filter the URL's that are safe to Post to without a nonce, log any that are not safe
   * and we haven't seen before.
   */
  private boolean knownSafePOSTorLoggedAlready(HttpServletRequest request, String requestUri)
  {
    // without a request URI there is nothing to log
    if (requestUri == null) {
      return true;
    }
    // DWR polling is not reported
    if (requestUri.contains("dwr_open/call/plaincall")) {
      return true;
    }
    // login posts are not reported
    if (requestUri.contains("/webapps/login/")) {
      return true;
    }
    // give other services a chance to filter this test
    Collection<NonceCheckExclusionExtension> exclusions = ExtensionRegistryFactory.getInstance()
        .getExtensions("blackboard.platform.nonceCheckExclusion");
    if (exclusions != null) {
      for (NonceCheckExclusionExtension exclusion : exclusions) {
        Boolean result = exclusion.knownSafePOSTorLoggedAlready(request, requestUri);
        // The first extension that returns true ends the search. A null Boolean from an extension
        // would throw on unboxing.
        if (result) return result;
      }
    }

    // see if we've logged this already!    
    if (_loggedPaths.contains(requestUri)) return true;
    
    // ...it has not been excluded, and we haven't logged this before so we return false (log this)
    _loggedPaths.add(requestUri);
    return false;
  }

  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public static void clearLoggedPaths()
  {
    _loggedPaths.clear();
    LogServiceFactory.getInstance().logWarning("NONCEWARNING: Paths cleared");
  }
  
  /**
   * Turning the mode off leaves the logged paths in place, so they stay suppressed if it is turned
   * on again.
   */
  public static void setDevMode(boolean newmode)
  {
    _devMode = newmode;
    LogServiceFactory.getInstance().logWarning("NONCEFILTER: " + (_devMode?"Enabled":"Disabled"));
  }
  
  public static boolean getDevMode()
  {
    return _devMode;
  }
    
  /**
   * This function is used to flip the NONCE_CHECKED flag. It should be
   * called by any nonce check code. It does nothing unless development
   * mode is enabled.
   */
  public static void recordNonceCheck(HttpServletRequest request)
  {
    // Outside development mode nothing is recorded. A request checked while the mode was off and
    // finished after it was turned on is reported as unchecked.
    if (_devMode) {
      request.setAttribute(NONCE_CHECKED, Boolean.TRUE);  
    }
  }
}
