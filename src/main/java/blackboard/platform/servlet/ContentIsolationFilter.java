/*
 * Servlet filter that keeps content traffic and non-content traffic on separate hosts. For HTTP
 * requests, doFilter first answers the isolation verification JSONP call in place. Otherwise, when
 * a file server hostname is configured, it sends /bbcswebdav/ requests that arrive on another host
 * to the file server through doFileServerRedirect, rejects non-content requests that arrive on the
 * file server with 403, and passes every other request down the chain. init and destroy do
 * nothing, and the filter keeps no fields.
 */
package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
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
 * Filter to redirect content requests for a given domain to the appropriate content server.
 * <p>
 * If a file server hostname is configured, content requests not made to the file server are redirected to it, and
 * non-content requests made to the file server are rejected.
 */
public class ContentIsolationFilter implements Filter {

  public void destroy()
  {
  }

  public void doFilter(ServletRequest aReq, ServletResponse aRes, FilterChain aChain)
      throws IOException, ServletException
  {
    // Without an HTTP request and response there is no host or URI to test, so the pair passes
    // through unchanged.
    if (!(aRes instanceof HttpServletResponse) || !(aReq instanceof HttpServletRequest)) {
      aChain.doFilter(aReq, aRes);
      return;
    }
    
    HttpServletRequest request = (HttpServletRequest) aReq;
    HttpServletResponse response = (HttpServletResponse) aRes;
    
    String serverName = request.getServerName();
    boolean isFileServer = RequestContextUtil.get().isFileServerRequest(request);
    // True only for URIs that begin with /bbcswebdav/, as tested by isContentRequest.
    boolean isWebDav = isContentRequest(request);

    // make sure verification JSONP callback is always returned on the requested domain
    if (request.getRequestURI().equalsIgnoreCase("/webapps/blackboard/execute/security/isolation/editIsolation") &&
        RequestUtil.getStringParameter(request, "cmd", "").equalsIgnoreCase("verify") &&
        StringUtil.notEmpty(RequestUtil.getStringParameter(request, "host", ""))) {
      // If the registry has no value, hash_id is an empty string rather than an error.
      String storedHash = SystemRegistryUtil.getString("isolation_verification_key", "");
      String isSubmit = RequestUtil.getStringParameter(request, "submit");
      // Normalizes the submit flag. For example, "TRUE" is kept as given, while a missing
      // parameter or "yes" becomes "false".
      if (!"true".equalsIgnoreCase(isSubmit)) {
        isSubmit = "false";
      }

      Map<String, String> resultMap = new HashMap<String, String>();
      resultMap.put("hash_id", storedHash);
      resultMap.put("submit", isSubmit);

      RequestUtil.writeJSONPResponse(resultMap, response, "editIsolation.jsonpCallback");
      return;
    }

    // An empty host name turns isolation off, and every request then reaches the chain.
    String fileServerHostName = RequestContextUtil.get().loadFileServerHostName();

    if (StringUtil.notEmpty(fileServerHostName)) {
      // Content requested on the main host is redirected. The same /bbcswebdav/ path requested on
      // the file server falls through to the chain.
      if (!isFileServer && isWebDav) {
        doFileServerRedirect(request, response, serverName, fileServerHostName);
        return;
      }
      else if (isFileServer && !isWebDav) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    }

    // Reached when isolation is off, or for content on the file server, or for non-content on the
    // main host.
    aChain.doFilter(aReq, aRes);
  }

  public void init(FilterConfig aFilterConfig) throws ServletException
  {
  }

  /**
   * Tests if a given request is a request for content.
   */
  public static boolean isContentRequest(HttpServletRequest aReq)
  {
    // Case-sensitive prefix test on the raw request URI, so /BBCSWEBDAV/x does not count as
    // content.
    return aReq.getRequestURI().startsWith("/bbcswebdav/");
  }

  /**
   * Helper method for generating the redirect for a file server request.
   */
  private void doFileServerRedirect(HttpServletRequest request,
                                    HttpServletResponse response,
                                    String serverName,
                                    String fileServerHostName)
      throws IOException
  {
    BbSessionManagerServiceEx bbSessMgr = BbSessionManagerServiceExFactory.getInstance();
    BbSession session = bbSessMgr.getSession(request);

    String hashQueryParam = "";
    // With a BbSessionImpl session, a new hash is stored as a key on that session with the current
    // time. That hash and the session's one-time MD5 value then travel as the one_hash and f_hash
    // query parameters.
    if (session != null && session instanceof BbSessionImpl) {
      BbSessionImpl impl = (BbSessionImpl) session;
      Date date = new Date();
      String hashBodyId = bbSessMgr.generateSessionHash();
      bbSessMgr.storeKey(hashBodyId, DateFormat.getInstance().format(date), impl);
      String hashQueryFragment = impl.getBbFileOneTimeSessionIdMd5();
      hashQueryParam = "one_hash=" + hashBodyId + "&f_hash=" + hashQueryFragment;
    }

    // getRequestURL excludes the query string, so the redirect carries only the hash parameters,
    // if any.
    String requestURL = request.getRequestURL().toString();
    String redirectURL = requestURL.replaceFirst(serverName, fileServerHostName);
    if (StringUtil.notEmpty(hashQueryParam)) {
      redirectURL = UrlUtil.appendQueryParamStringToUrl(redirectURL, hashQueryParam);
    }
    response.sendRedirect(redirectURL);
  }
}
