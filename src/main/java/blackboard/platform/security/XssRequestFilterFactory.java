package blackboard.platform.security;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives access to request parameters as they were before the XSS request filter changed them.
 */
public class XssRequestFilterFactory
{
  /**
   * Request attribute under which the XSS request wrapper keeps the raw multipart parameters.
   */
  private static final String UNFILTERED_MULTIPART_ATTRIBUTE = "XssFilterRequestWrapper.unfiltered.multipart.params";

  private static final XssRequestFilter FILTER = new XssRequestFilter();

  public static XssRequestFilter getFilter()
  {
    return FILTER;
  }

  public static class XssRequestFilter
  {
    /**
     * Raw multipart values come from the wrapper's attribute; other parameters are read from the
     * innermost request, below every wrapper.
     */
    @SuppressWarnings("unchecked")
    public String[] getUnfilteredParameterValues(HttpServletRequest request, String name)
    {
      Map<String, List<String>> multipart = (Map<String, List<String>>) request.getAttribute(UNFILTERED_MULTIPART_ATTRIBUTE);
      if (multipart != null && multipart.containsKey(name))
      {
        return multipart.get(name).toArray(new String[0]);
      }
      javax.servlet.ServletRequest raw = request;
      while (raw instanceof javax.servlet.ServletRequestWrapper)
      {
        raw = ((javax.servlet.ServletRequestWrapper) raw).getRequest();
      }
      return raw.getParameterValues(name);
    }
  }
}
