package blackboard.util.resolver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves request parameters: <code>@X@request.&lt;name&gt;@X@</code> gives the parameter as
 * sent; with <code>encoded</code> the key is <code>request_encoded</code> and the value is
 * URL-encoded.
 */
public class RequestParamterResolver implements ResolverComponent
{
  private final HttpServletRequest _request;
  private final boolean _encoded;

  public RequestParamterResolver( HttpServletRequest request, boolean encoded )
  {
    _request = request;
    _encoded = encoded;
  }

  public String[] getKeys()
  {
    return new String[] { _encoded ? "request_encoded" : "request" };
  }

  public String resolve( String method, String[] attributes )
  {
    // For a repeated parameter getParameter gives the first value; a missing parameter leaves the
    // variable as written.
    String value = _request == null ? null : _request.getParameter( method );
    // UTF-8 form encoding: "a b&c" gives "a+b%26c".
    return value == null || !_encoded ? value : URLEncoder.encode( value, StandardCharsets.UTF_8 );
  }
}
