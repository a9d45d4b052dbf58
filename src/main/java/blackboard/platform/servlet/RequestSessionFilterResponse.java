package blackboard.platform.servlet;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response side of {@link RequestSessionFilterRequest}: sessions travel in cookies only, so URLs
 * are never rewritten with a container session id.
 */
public class RequestSessionFilterResponse extends HttpServletResponseWrapper
{
  public RequestSessionFilterResponse(HttpServletResponse response)
  {
    super(response);
  }

  @Override
  public String encodeURL(String url)
  {
    // Returns the URL unchanged, so no session id is ever appended to links.
    return url;
  }

  @Override
  public String encodeRedirectURL(String url)
  {
    return url;
  }

  @Override
  @Deprecated
  public String encodeUrl(String url)
  {
    // The deprecated forms are overridden too, or their callers would still get rewritten URLs.
    return url;
  }

  @Override
  @Deprecated
  public String encodeRedirectUrl(String url)
  {
    return url;
  }
}
