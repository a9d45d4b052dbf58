package blackboard.platform.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrapper for the RequestSessionFilter that strips jsessionid values from the request URI, URL,
 * path info and path translated.
 *
 */
public class RequestSessionFilterRequest
    extends HttpServletRequestWrapper
{
  private static final String SESSION_PARAMETER_NAME = "jsessionid";
  private static final String DECODED_JSESSIONID = ";" + SESSION_PARAMETER_NAME + "=";
  private static final String ENCODED_JSESSIONID = "%3b" + SESSION_PARAMETER_NAME + "=";

  private final String _requestURI;
  private final boolean _foundJSessionId;

  public RequestSessionFilterRequest(HttpServletRequest request)
  {
    super(request);
    String requestURI = super.getRequestURI();
    // Only the encoded "%3b" form is stripped from the URI. Everything from the match to the end
    // is dropped, for example "/a%3bjsessionid=X?q" becomes "/a".
    _requestURI = truncateString(requestURI, ENCODED_JSESSIONID);
    // This flag gates stripping of the decoded form in path info and path translated. Those are
    // left untouched when the URI had no encoded jsessionid.
    _foundJSessionId = !requestURI.equals(_requestURI);
  }

  /**
   * Truncates a string at a search string.  Any portion after search string, including the search
   * string, is removed from the string.
   * <br>truncateString("This is a test from Ye Olde Blackboarde", "from ") = "This is a test "
   *
   * @param input The string to truncate.
   * @param searchFor The string to search for.
   * @return The truncated string.
   */
  private String truncateString(String input, String searchFor)
  {
    if (null == input)
    {
      return null;
    }
    // Matching is case-sensitive, so "%3B" is not found and is left in place.
    int index = input.indexOf(searchFor);
    if (index == -1)
    {
      return input;
    }
    return input.substring(0, index);
  }

  /**
   * Returns the URI for the request truncating jsessionid if it is there.
   * @return The URI for the request.
   * @see javax.servlet.http.HttpServletRequestWrapper#getRequestURI()
   */
  @Override
  public String getRequestURI()
  {
    return _requestURI;
  }

  /**
   * Returns the path info for the request, removing any jsessionid value if it exists.
   *
   * @return The resource path info for the request.
   */
  @Override
  public String getPathInfo()
  {
    String pathInfo = super.getPathInfo();
    if (_foundJSessionId)
    {
      return truncateString(pathInfo, DECODED_JSESSIONID);
    }
    return pathInfo;
  }

  /**
   * Returns the path translated for this request, removing any jsessionid information.
   */
  @Override
  public String getPathTranslated()
  {
    String pathTranslated = super.getPathTranslated();
    if (_foundJSessionId)
    {
      return truncateString(pathTranslated, DECODED_JSESSIONID);
    }
    return pathTranslated;
  }

  /**
   * Returns the full URL for this request stripping off any jsessionid information.
   */
  @Override
  public StringBuffer getRequestURL()
  {
    StringBuffer requestURL = super.getRequestURL();
    // A null URL is passed through unchanged rather than wrapped.
    if (_foundJSessionId && null != requestURL)
    {
      return new StringBuffer(truncateString(requestURL.toString(), ENCODED_JSESSIONID));
    }
    return requestURL;
  }
}
