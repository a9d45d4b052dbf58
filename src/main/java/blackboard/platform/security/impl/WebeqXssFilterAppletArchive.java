/*
 * Supplies an XSS filter interceptor whose archive pattern matches the webeqapplet jar path and
 * which never allows unsafe HTML.
 */
package blackboard.platform.security.impl;

import blackboard.platform.security.XssFilterInterceptor;

/**
 * Excludes the client-lib/webeqapplet.jar from XSS Filtering.
 *
 */
public class WebeqXssFilterAppletArchive implements XssFilterInterceptor
{
  public String getArchiveUrlPattern()
  {
    return "/ui/client-lib/webeqapplet\\.jar";
  }

  public boolean isUnsafeHtmlAllowed(String html)
  {
    return false;
  }
}
