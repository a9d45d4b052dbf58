package blackboard.platform.security;

/**
 * Removes dangerous content from text; extension point "blackboard.platform.xssFilter".
 */
public interface XssFilter
{
  /**
   * Returns the text with dangerous content removed.
   */
  public String sanitize(String input);

  /**
   * Reloads the patterns the filter uses, for example after an interceptor was registered.
   */
  public void reloadConfiguration();
}
