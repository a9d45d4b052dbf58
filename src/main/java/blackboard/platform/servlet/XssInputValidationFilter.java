package blackboard.platform.servlet;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses requests whose parameter names carry markup; names, unlike values, are never filtered
 * later and may be echoed into pages.
 */
public class XssInputValidationFilter implements Filter
{
  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements())
    {
      String name = names.nextElement();
      // Any one of '<', '>' or '"' anywhere in a name refuses the whole request, e.g. "a<b"; a
      // name with a single quote or '&' still passes.
      if (name.indexOf('<') >= 0 || name.indexOf('>') >= 0 || name.indexOf('"') >= 0)
      {
        ((HttpServletResponse) res).sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
    }
    chain.doFilter(req, res);
  }
}
