package blackboard.platform.servlet;

import blackboard.util.XSSUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Runs request parameter values through the registered XSS filters (users trusted to enter
 * markup are left alone by {@link XSSUtil#filter(String, boolean)}). The raw values stay
 * reachable through {@link XSSUtil#getUnfilteredParameterValues}.
 */
public class XssServletFilter implements Filter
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
          return value == null ? null : XSSUtil.filter(value, false);
        }

        @Override
        public String[] getParameterValues(String name)
        {
          String[] values = super.getParameterValues(name);
          if (values == null)
          {
            return null;
          }
          String[] result = new String[values.length];
          for (int i = 0; i < values.length; i++)
          {
            result[i] = values[i] == null ? null : XSSUtil.filter(values[i], false);
          }
          return result;
        }
      };
    }
    chain.doFilter(req, res);
  }
}
