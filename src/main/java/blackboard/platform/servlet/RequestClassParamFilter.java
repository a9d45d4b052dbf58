package blackboard.platform.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses requests with a parameter named like a "class" property path ("class.classLoader...",
 * "x.class.y"), which bean binding would otherwise follow into the class loader.
 */
public class RequestClassParamFilter implements Filter
{
  /**
   * "class" must be a whole segment bounded by start, end, '.' or '['; "class.classloader",
   * "a.class" and "a[class[0]" match, "myclass" and "classes" do not.
   */
  private static final Pattern CLASS_PARAM = Pattern.compile("(^|.*[.\\[])class([.\\[].*|$)");

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements())
    {
      // Lower-cased with a fixed locale so "Class" and "CLASS" are caught too, the same on every
      // server locale.
      if (CLASS_PARAM.matcher(names.nextElement().toLowerCase(Locale.ENGLISH)).matches())
      {
        ((HttpServletResponse) res).sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
    }
    chain.doFilter(req, res);
  }
}
