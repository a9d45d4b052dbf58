package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.util.StringUtil;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Request classification shared by the request filters: which requests are static, cacheable
 * resources that need no context, and which come in on the separate file (content isolation)
 * host.
 */
public class RequestContextUtil
{
  /**
   * System registry key naming the host that serves user content apart from the application.
   */
  private static final String FILE_SERVER_HOST_KEY = "file_server_host_name";

  /**
   * The extension must end the string, so "/x/a.JS" matches after lower-casing but "/x/a.js;v=1"
   * does not.
   */
  private static final Pattern CACHEABLE_URI = Pattern.compile(
      ".*\\.(css|js|gif|png|jpg|jpeg|ico|svg|woff|woff2|ttf|eot|map)$");

  private static final RequestContextUtil INSTANCE = new RequestContextUtil();

  public static RequestContextUtil get()
  {
    return INSTANCE;
  }

  /**
   * Static resources are served to anyone and may be cached by the browser.
   */
  public boolean isCacheable(String requestUri)
  {
    // A null URI counts as not cacheable, so it still gets a context.
    return requestUri != null && CACHEABLE_URI.matcher(requestUri.toLowerCase(Locale.ENGLISH)).matches();
  }

  /**
   * Every request except a static resource gets a session and a context.
   */
  public boolean contextInitNeeded(String requestUri)
  {
    return !isCacheable(requestUri);
  }

  public String loadFileServerHostName()
  {
    // Read from the registry on every call; nothing is cached here.
    return SystemRegistryUtil.getString(FILE_SERVER_HOST_KEY, null);
  }

  public boolean isFileServerRequest(HttpServletRequest request)
  {
    String fileServerHost = loadFileServerHostName();
    // With no host configured, or an empty one, no request is a file server request; host names
    // compare without case.
    return StringUtil.notEmpty(fileServerHost) && fileServerHost.equalsIgnoreCase(request.getServerName());
  }
}
