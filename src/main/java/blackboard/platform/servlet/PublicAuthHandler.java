package blackboard.platform.servlet;

/**
 * An {@link AuthHandler} that can also declare some request URIs open to everyone.
 */
public interface PublicAuthHandler extends AuthHandler
{
  /**
   * True marks the request URI as open to everyone.
   */
  public boolean isPublic(String requestUri);
}
