package blackboard.platform.servlet;

import blackboard.util.XSSUtil;
import blackboard.xss.request.XssFilterRequestWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Wraps the request in an {@link XssFilterRequestWrapper}: parameter values, the query string and
 * multipart text fields go through the registered XSS filters (users trusted to enter markup are
 * left alone by {@link XSSUtil#filter(String, boolean)}). The raw values stay reachable through
 * {@link XSSUtil#getUnfilteredParameterValues}.
 */
public class XssServletFilter implements Filter
{
  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    if (req instanceof HttpServletRequest)
    {
      // Every later filter and servlet sees filtered values, while filters placed earlier in the
      // chain still see the raw request; a non-HTTP request goes on unwrapped.
      req = new XssFilterRequestWrapper((HttpServletRequest) req);
    }
    chain.doFilter(req, res);
  }
}
