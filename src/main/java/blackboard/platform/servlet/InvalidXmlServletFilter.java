/*
 * Wraps each HTTP request so that every value read through getParameter or getParameterValues has
 * characters that XML cannot hold replaced by a space before any later filter or servlet sees it.
 * Requests that are not HTTP requests go down the chain unchanged.
 */
package blackboard.platform.servlet;

import blackboard.xml.XmlUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Replaces characters that XML cannot hold in request parameter values with spaces, so that
 * stored values can always be exported as XML.
 */
public class InvalidXmlServletFilter implements Filter
{
  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    if (req instanceof HttpServletRequest)
    {
      req = new HttpServletRequestWrapper((HttpServletRequest) req)
      {
        @Override
        public String getParameter(String name)
        {
          String value = super.getParameter(name);
          // A null value means the parameter is absent, so it is passed on as null rather than
          // cleaned.
          return value == null ? null : XmlUtil.replaceInvalidXmlCharacters(value, ' ');
        }

        @Override
        public String[] getParameterValues(String name)
        {
          String[] values = super.getParameterValues(name);
          if (values == null)
          {
            return null;
          }
          // Cleaned values go into a new array, which leaves the wrapped request's array
          // untouched; a null entry stays null, and a parameter with no values gives an empty
          // array.
          String[] result = new String[values.length];
          for (int i = 0; i < values.length; i++)
          {
            result[i] = values[i] == null ? null : XmlUtil.replaceInvalidXmlCharacters(values[i], ' ');
          }
          return result;
        }
      };
    }
    chain.doFilter(req, res);
  }
}
