/*
 * Answers an HTTP request with 400 Bad Request when SecurityUtil.checkForPathTraversalAttack flags
 * its request URI. Every other request goes on down the chain.
 */
package blackboard.platform.servlet;

import blackboard.platform.security.SecurityUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses requests whose path tries to climb out of the web application ("../", also encoded).
 */
public class RequestSecurityFilter implements Filter
{
  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    if (req instanceof HttpServletRequest && SecurityUtil.checkForPathTraversalAttack(((HttpServletRequest) req).getRequestURI()))
    {
      ((HttpServletResponse) res).sendError(HttpServletResponse.SC_BAD_REQUEST);
      // Returning without calling the chain ends the request here, so no later filter or servlet
      // runs for it.
      return;
    }
    chain.doFilter(req, res);
  }
}
