package blackboard.platform.servlet;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.plugin.PlugInUtilEx;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards requests for the default B2 webapp suffix to the configured database identifier suffix and pins the
 * current plugin for the duration of the request.
 */
public class B2ContextFilter implements Filter
{
  protected boolean _usesCustomIdentifier;
  protected String  _contextSuffix;

  protected static final String B2_SUFFIX    = "-bb_bb60";
  protected static final Pattern MATCH_PATTERN = Pattern.compile("^/webapps/[^/]+(-bb_bb60).*");
  private Pattern _pluginContextPattern;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
    String identifier = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.database.identifier", "");
    // A blank identifier, or one equal to "bb_bb60", keeps the default suffix and turns off
    // forwarding.
    _usesCustomIdentifier = StringUtil.notEmpty(identifier) && !B2_SUFFIX.equals("-" + identifier);
    _contextSuffix = _usesCustomIdentifier ? "-".concat(identifier) : B2_SUFFIX;
    // Group 1 is the shortest leading part before the first hyphen and group 2 the rest before the
    // suffix, so "/webapps/abc-tool-x" with suffix "-x" yields "abc" and "tool".
    _pluginContextPattern = Pattern.compile("^/webapps/([^/]+?)-([^/]+)" + _contextSuffix + "$");
  }

  @Override
  public void destroy()
  {
    // Nulling the pattern means doFilter after destroy fails with a NullPointerException.
    _pluginContextPattern = null;
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    // Non-HTTP traffic passes through unchanged and no plugin is pinned.
    if (!(res instanceof HttpServletResponse) || !(req instanceof HttpServletRequest)) {
      chain.doFilter(req, res);
      return;
    }

    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;

    // with a custom identifier, requests using the default suffix are forwarded to the custom one
    if (_usesCustomIdentifier)
    {
      // Only paths of the form /webapps/<name>-bb_bb60... are forwarded; any other path returns
      // null and falls through to normal handling.
      String path = rewriteServletPath(request.getServletPath());
      if (null != path)
      {
        // Forwarding ends this filter's work, so the forwarded request is not pinned here.
        getRequestDispatcher(request, path).forward(request, response);
        return;
      }
    }

    // The pin is thread bound, so clearing it in finally keeps it from leaking into the next
    // request served by the same thread.
    try
    {
      pinPluginContext(request);
      chain.doFilter(req, res);
    }
    finally
    {
      unpinPluginContext();
    }
  }

  /**
   * B2 plugins only have one webapps context, so in those cases we pin the current plugin to that context.
   */
  private void pinPluginContext(HttpServletRequest request)
  {
    String contextPath = request.getContextPath();
    // Context paths that do not end in the active suffix are pinned by the whole path instead.
    Matcher matcher = _pluginContextPattern.matcher(contextPath);
    if (matcher.matches())
      PlugInUtilEx.setCurrentPlugIn(matcher.group(1), matcher.group(2));
    else
      PlugInUtilEx.setCurrentPlugIn(contextPath);
  }

  private void unpinPluginContext()
  {
    PlugInUtilEx.clearCurrentPlugIn();
  }

  /**
   * Given a servlet path, rewrites it to be of the current identifier.
   * If is it not of the proper shape, will return null.
   */
  String rewriteServletPath(String servletPath)
  {
    if (null == servletPath)
      return null;

    // The pattern requires the literal default suffix after the first path segment; matching is on
    // the whole path.
    Matcher m = MATCH_PATTERN.matcher(servletPath);

    if (!m.matches())
      return null;

    // Only the first occurrence is replaced, the one the pattern found in the webapp name.
    return StringUtil.replaceFirst(servletPath, B2_SUFFIX, _contextSuffix);
  }

  /**
   * Obtains a {@link RequestDispatcher forwarding} dispatcher.
   */
  private RequestDispatcher getRequestDispatcher(HttpServletRequest request, String path)
  {
    // The target context is looked up by the full rewritten path, and the dispatcher takes only
    // the part after the suffix, since dispatcher paths are relative to their context.
    ServletContext context = getServletContextFor(request, path);
    return context.getRequestDispatcher(getServletPath(path));
  }

  /**
   * Given a servlet path, obtains the context we want from the dispatcher
   */
  private ServletContext getServletContextFor(HttpServletRequest request, String path)
  {
    return request.getServletContext().getContext(path);
  }

  /**
   * Given a servlet path, obtains anything to the right of the context suffix
   */
  String getServletPath(String path)
  {
    // Returns null when the suffix is absent; the rewritten path always contains it, so that case
    // does not arise from doFilter.
    if (path.contains(_contextSuffix))
      return path.substring(path.indexOf(_contextSuffix) + _contextSuffix.length());
    return null;
  }

}
