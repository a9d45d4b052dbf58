package blackboard.platform.session;

/**
 * The current request, as seen from a session.
 */
public interface RequestContext
{
  public String getRequestId();

  public String getReturnUrl();

  public String encodeRequestContext(String url);
}
