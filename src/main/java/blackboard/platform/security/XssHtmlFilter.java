package blackboard.platform.security;

/**
 * Removes dangerous markup from HTML; extension point "blackboard.platform.xssHtmlFilter".
 */
public interface XssHtmlFilter
{
  /**
   * Returns the HTML with dangerous markup removed.
   */
  public String sanitize(String html);
}
