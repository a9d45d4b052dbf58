package blackboard.platform.security;

import blackboard.xss.request.BaseXssRequestWrapper;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives access to request parameters as they were before the XSS request filter changed them.
 */
public class XssRequestFilterFactory
{
  /**
   * One stateless instance shared by all callers.
   */
  private static final XssRequestFilter FILTER = new XssRequestFilter();

  public static XssRequestFilter getFilter()
  {
    return FILTER;
  }

  public static class XssRequestFilter
  {
    /**
     * Raw multipart values come from the wrapper's attribute; other parameters are read from the
     * request beneath the XSS wrapper.
     */
    public String[] getUnfilteredParameterValues(HttpServletRequest request, String name)
    {
      // The values bypass the XSS request filter, so use them only where the raw value is needed.
      return BaseXssRequestWrapper.getUnfilteredParameterValues(request, name);
    }
  }
}
