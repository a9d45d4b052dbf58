package blackboard.platform.integration.launch;

import blackboard.persist.Id;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.ExchangeObject;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

public final class InternalLaunchHelper 
{

  /**
   * Placeholders are filled in order: launch type name, external object id, then the encoded
   * destination URL or an empty string.
   */
  private static final String URL_STR = "/webapps/blackboard/execute/launcher?type=%s&id=%s&url=%s";
  
  private InternalLaunchHelper() 
  {
  }

  /**
   * Each call builds a new instance; the class holds no state, so instances are interchangeable.
   */
  public static final InternalLaunchHelper getInstance()
  {
    return new InternalLaunchHelper();
  }
  
  /**
   * Gets a URL for an ExchangeObject
   *
   * @param xo ExchangeObject
   * @return String url
   * @throws IntegrationException
   */
  public String getUrl(ExchangeObject xo) throws IntegrationException 
  {
    return getUrl(LaunchHandler.Type.fromXO(xo), xo.getId(), null);
  }

  /**
   * Gets a URL for a given type and Id
   *
   * @param type LaunchHandler.Type
   * @param objectId Id
   * @param destinationUrl String
   * @return String url
   * @throws IntegrationException
   */
  public String getUrl(LaunchHandler.Type type, Id objectId, String destinationUrl)
          throws IntegrationException 
  {
    // A null Id becomes an empty id parameter rather than an error, giving "...&id=&url=".
    return getUrl(type, (null == objectId ? "" : objectId.toExternalString()), destinationUrl);
  }

  /**
   * Gets a URL for a given type and externalStr Id
   *
   * @param type LaunchHandler.Type
   * @param objectIdExternalStr String
   * @param destinationUrl String
   * @return String url
   */
  public String getUrl(LaunchHandler.Type type, String objectIdExternalStr, String destinationUrl) 
  {
    String url = destinationUrl;

    // Null or empty destination URLs yield "url=" with nothing after it; non-empty ones are
    // encoded so their own query characters do not split the launcher query string.
    return String.format(URL_STR, type.toExternalString(), objectIdExternalStr,
            (StringUtil.notEmpty(url)) ? UrlUtil.encodeUrl(url) : "");
  }
  
  /**
   * Determines whether or not a URL opens a new window
   *
   * @param url String
   * @return boolean
   */
  public boolean isOpeningNewWindow(String url) 
  {

    boolean result = false;
    // Throws NullPointerException on a null url. Matching is case-insensitive and needs both
    // substrings anywhere, in any order.
    String lower = url.toLowerCase();

    if (lower.contains("javascript") && lower.contains("window.open")) 
    {
      result = true;
    }

    return result;
  }
}
