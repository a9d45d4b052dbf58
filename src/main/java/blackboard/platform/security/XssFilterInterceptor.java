package blackboard.platform.security;

/**
 * Extension point "blackboard.platform.xssFilterInterceptor": lets a module allow markup that
 * the XSS filters would otherwise remove.
 */
public interface XssFilterInterceptor
{
  /**
   * @return a regular expression of archive URLs (applets, for example) this interceptor allows
   */
  public String getArchiveUrlPattern();

  /**
   * Returns true when this interceptor lets the given markup through the filters.
   */
  public boolean isUnsafeHtmlAllowed(String html);
}
