/*
 * Sends requests whose HTTP method is in a configured set of WebDAV verbs to the content system's
 * security manager, and passes every other request down the chain. init builds the set from the
 * "webdav_cmd" init parameter, or the default list when it is empty, and keeps the config so
 * doFilter can hand over the servlet context; init must therefore run before doFilter.
 */
package blackboard.platform.servlet;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.util.StringUtil;

import java.util.HashSet;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebDAVResponseFilter
    implements Filter
{

  private static final String WEBDAV_CMD = "webdav_cmd";
  private static final String DEFAULT_WEBDAV_CMD_LIST = "PROPFIND,BPROPFIND,OPTIONS,PROPPATCH,HEAD,LOCK";

  /**
   * Filled once in init and only read per request; tokens are kept exactly as written, spaces
   * included.
   */
  private HashSet<String> _webDavSet = new HashSet<String>();
  private FilterConfig _config;

  public WebDAVResponseFilter()
  {
  }

  /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig config)
    {
      String cmds = config.getInitParameter(WEBDAV_CMD);
      if (StringUtil.isEmpty(cmds))
      {
        cmds = DEFAULT_WEBDAV_CMD_LIST;
      }
      StringTokenizer tkn = new StringTokenizer(cmds, ",");
      while (tkn.hasMoreTokens())
      {
        _webDavSet.add(tkn.nextToken());
      }
        _config = config;
    }

  /* (non-Javadoc)
   * @see javax.servlet.Filter#destroy()
   */
  public void destroy()
  {
  }

  /**
   * So here we are checking if the method is OPTIONS and PROPFIND etc and if it is not
   * we are firing off the filter chain.
   *
   * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
   */
  public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain chain)
  {
    try
    {
      
      // A non-HTTP request fails these casts, and the exception is wrapped below.
      HttpServletRequest request = (HttpServletRequest) sRequest;
      HttpServletResponse response = (HttpServletResponse) sResponse;

      // Fire off Dispatch
      if (evaluate(request))
      {
        ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().dispatchWebDAVOptions(request, response,
            _config.getServletContext());
        // Returning without calling the chain means later filters and the servlet never see this
        // request.
        return;
      }
      chain.doFilter(sRequest, sResponse);            
    }
    catch (Exception e)
    {
      // doFilter declares no checked exceptions, so IOException and ServletException leave as
      // unchecked ones.
      throw new NestedRuntimeException(e);
    }
    
  }
  
  private boolean evaluate(HttpServletRequest request)
    throws Exception
  {
    // Exact, case-sensitive match: with the default list, "LOCK" is dispatched, while "lock" and
    // "GET" continue down the chain.
    return _webDavSet.contains(request.getMethod());
  }

}
