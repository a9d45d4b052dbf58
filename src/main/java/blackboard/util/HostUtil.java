package blackboard.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.security.UrlParameterLock;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.platform.security.event.codes.SecurityEventCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class to provide useful methods for working with hostnames
 */
public class HostUtil
{
  public static final IFactory<HostUtil> Factory = SingletonFactory
      .getFactory(new HostUtil());

  static final String REQUEST_METHOD = "HEAD";

  static final String X_FRAME_OPTIONS = "X-Frame-Options";

  static final String SAMEORIGIN = "SAMEORIGIN";

  
  static final String DENY="DENY";

  static final int TIMEOUT = 1000; // 1 second

  public static boolean shouldOpenInFrame(HttpServletRequest request,
      String href)
  {
    // Local or empty links may always be framed; only external links are checked.
    if (StringUtil.notEmpty(href) && !isLocalUrl(href))
    {
      String requestProtocol;
      if (request != null)
      {
        requestProtocol = request.getScheme();
      }
      else
      {
        requestProtocol = getProtocol();
      }
      // An https page cannot frame a non-https link, to avoid mixed content.
      if ("https".equalsIgnoreCase(requestProtocol))
      {
        String hrefProtocol = UrlUtil.getProtocol(href);
        if (!"https".equalsIgnoreCase(hrefProtocol))
        {
          return false;
        }
      }

      if (!canBeOpenedInFrame(href))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Determines whether the resource pointed by the href can be opened
   * in a browser frame.
   */
  public static boolean canBeOpenedInFrame(String href)
  {
    return canBeOpenedInFrame(href, true);
  }
  
  /**
   * Checks whether the protocol matches and, optionally, whether the
   * X-Frame-Options header of the target allows framing.
   * 
   * @param href
   * @param checkHeaders
   * @return true if the resource can be opened in a frame
   */
  public static boolean canBeOpenedInFrame(String href, boolean checkHeaders)
  {
    if (isLocalUrl(href))
    {
      return true;
    }
    
    if (!isProtocolMatching(href))
    {
      return false;
    }
    
    if (checkHeaders)
    {
      try 
      {
        // Goes through the factory instance so the header check can be replaced, for instance in
        // tests.
        return !Factory.getInstance().doXFrameOptionsDisallowFrame(href);
      }
      catch (Throwable t)
      {
        // Rethrows ThreadDeath; any other failure, including timeouts, counts as not frameable.
        ExceptionUtil.checkForThreadDeath(t);
        // If we can't determine the proper X-FRAME-OPTIONS,
        // we should be safe and disallow frame action.
        return false;
      }
    }
    else
    {
      return true;
    }
  }

  public static boolean isInsecureUrl(HttpServletRequest request, 
      String href)
  {
    try 
    {
      // Any verification failure, including a null request, is reported as an invalid redirect and
      // yields true.
      UrlParameterLock.getInstance().verifyUrlParameters(request, true);
      return false;
    }
    catch (SecurityException | NullPointerException e)
    {
      // Verification failures, including NullPointerExceptions from it,
      // are treated as an invalid redirect.

      // Fire off an event for this type of harmful request redirect
      SecurityEventManager mgr = SecurityEventManager.Factory.getInstance();
      SecurityEventType type = mgr.getType(SecurityEventCode.InvalidUrlRedirect);
      SecurityEvent event = new SecurityEvent(type, "ignored");
      event.setRequestParameter("href", href);
      mgr.fireEvent(event, e);    
      return true;
    }    
  }

  private static boolean isLocalUrl(String href)
  {
    final String host = UrlUtil.getHostName(null);
    return UrlUtil.isLocal(host, href);
  }

  boolean doXFrameOptionsDisallowFrame(String href) throws IOException
  {
      URL url = new URL(href);
      HttpURLConnection conn =
          (HttpURLConnection) url.openConnection();
      return doXFrameOptionsDisallowFrame(conn);      
  }
  
  boolean doXFrameOptionsDisallowFrame(HttpURLConnection conn) throws IOException
  {
    String value;
    try
    {
      // HEAD fetches only the headers; with both timeouts at one second a slow host delays the
      // caller at most about two seconds before failing.
      conn.setRequestMethod(REQUEST_METHOD);
      conn.setReadTimeout(TIMEOUT);
      conn.setConnectTimeout(TIMEOUT);      
      value = conn.getHeaderField(X_FRAME_OPTIONS);
      // A missing header is null and allows framing; values such as ALLOW-FROM also allow it.
      return SAMEORIGIN.equalsIgnoreCase(value) || DENY.equalsIgnoreCase(value);      
    }
    finally
    {
      conn.disconnect();
    }
  }

  private static boolean isProtocolMatching(String href)
  {
    // The frontend protocol defaults to "https" when unset, so a null href protocol never matches.
    return getProtocol().equalsIgnoreCase(UrlUtil.getProtocol(href));
  }

  private static String getProtocol()
  {
    ConfigurationService configService = ConfigurationServiceFactory
        .getInstance();
    return configService.getBbProperty(
        "bbconfig.frontend.protocol", "https");
  }

}
