package blackboard.platform.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Tells browsers to trust the declared content type of every response rather than guess it from
 * the content.
 */
public class ContentTypeFilter implements Filter
{
  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    // The header is set before the chain runs, since headers added once the response is committed
    // are ignored; non-HTTP responses pass through unchanged.
    if (res instanceof HttpServletResponse)
    {
      ((HttpServletResponse) res).setHeader("X-Content-Type-Options", "nosniff");
    }
    chain.doFilter(req, res);
  }
}
