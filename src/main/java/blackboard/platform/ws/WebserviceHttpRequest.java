/*
 * Presents a servlet request whose only content is a target address. The constructor wraps a
 * dynamic proxy that answers every HttpServletRequest method with false, 0, 0L or null according
 * to its return type, and the overrides below derive URL, path, scheme, host, port and security
 * from the parsed URI. With a null address every override also returns null, 0 or false.
 */
package blackboard.platform.ws;

import java.lang.reflect.Proxy;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The HTTP request seen by code that needs one while serving a web service call: it gives the
 * address the call was sent to; everything else is empty (null, false or 0).
 */
public class WebserviceHttpRequest extends HttpServletRequestWrapper
{
  private final URI _address;

  public WebserviceHttpRequest(String toAddress)
  {
    super(emptyRequest());
    // URI.create throws IllegalArgumentException for a malformed address, so a bad address fails
    // here at construction rather than in a later getter.
    _address = null == toAddress ? null : URI.create(toAddress);
  }

  private static HttpServletRequest emptyRequest()
  {
    return (HttpServletRequest) Proxy.newProxyInstance(WebserviceHttpRequest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
          Class<?> type = method.getReturnType();
          if (type == boolean.class)
          {
            return false;
          }
          // The Object cast keeps the nested conditional typed as Object; without it, int and Long
          // would be promoted to long and unboxing null would throw for every non-numeric return
          // type.
          return type == int.class ? 0 : type == long.class ? (Object) 0L : null;
        });
  }

  @Override
  public StringBuffer getRequestURL()
  {
    return null == _address ? null : new StringBuffer(_address.toString());
  }

  @Override
  public String getRequestURI()
  {
    return null == _address ? null : _address.getRawPath();
  }

  @Override
  public String getScheme()
  {
    return null == _address ? null : _address.getScheme();
  }

  @Override
  public String getServerName()
  {
    return null == _address ? null : _address.getHost();
  }

  @Override
  public int getServerPort()
  {
    return null == _address ? 0 : _address.getPort();
  }

  @Override
  public boolean isSecure()
  {
    return null != _address && "https".equalsIgnoreCase(_address.getScheme());
  }
}
