package blackboard.platform.servlet;

/**
 * Authorizes requests for resource paths that an extension serves (for example over WebDAV).
 */
public interface ExtensionAuthHandler
{
  /**
   * Tells whether this handler answers for the given path.
   */
  public boolean handlesRequest(String resourcePath);

  public boolean isAuthorized(String resourcePath);
}
