package blackboard.util;

import blackboard.base.NestedRuntimeException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManager;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.portal.view.FramesetUtil;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Static methods for URLs.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
public class UrlUtil
{
  public static final String HTTP_PROTOCOL = "http";
  public static final String HTTPS_PROTOCOL = "https";
  public static final String MAILTO_PROTOCOL = "mailto";
  public static final String JAVASCRIPT_PROTOCOL = "javascript";

  public static final int HTTP_PORT_DEFAULT = 80;
  public static final int HTTPS_PORT_DEFAULT = 443;

  private static final String SESSION_IND_LOC_KEY = "system.toc.location";
  private static final String SESSION_TOKEN = "@@/";
  private static final Pattern INVALID_SLASHES_PATTERN = Pattern.compile("^\\/\\/\\/+");
  public static final String PROTOCOL_SEPARATOR = "://";
  private static final String ULTRA_GUEST_PATH_FRAGMENT = "webapps/login?action=guest_login&new_loc=";


  /**
   * Convert query string to a mapping from key to array of values
   *
   * @param req
   * @return Hashtable key to array of values, future additions are placed into
   * a vector
   */
  public static Map<String, List<String>> getParameterMapping(HttpServletRequest req)
  {
    return getParameterMapping(req.getQueryString());
  }

  /**
   * Convert query string to a mapping from key to array of values
   *
   * @param urlPath
   * @return Hashtable key to array of values, future additions are placed into
   * a vector
   */
  public static Map<String, List<String>> getParameterMapping(String urlPath)
  {
    if (StringUtil.isEmpty(urlPath))
    {
      return new Hashtable();
    }
    // Both '&' and '?' split tokens, so a full URL can be passed in: its path before '?' has no
    // '=' and is dropped below.
    StringTokenizer tkn = new StringTokenizer(urlPath, "&?", false);
    Map<String, List<String>> table = new Hashtable();

    while (tkn.hasMoreElements())
    {
      String value = (String)tkn.nextElement();
      // Only the first '=' splits, so "a=b=c" maps "a" to "b=c"; a token without '=' such as
      // "flag" is ignored.
      int pos = value.indexOf("=");
      if (pos < 0)
      {
        continue; //not valid parameter
      }
      String label = URLUTF8Encoder.decode(value.substring(0, pos));
      value = URLUTF8Encoder.decode(value.substring(pos + 1));

      // Repeated keys keep every value in arrival order; getRequestParameter relies on this to
      // return the last one.
      if (table.containsKey(label))
      {
        List<String> params = table.get(label);
        params.add(value);
      }
      else
      {
        List<String> newParams = new Vector();
        newParams.add(value);
        table.put(label, newParams);
      }
    }

    return table;
  }


  /**
   * Converts a query string to a map of query parameter names and their values of a URL.
   * URL-encoded parameter names and values are decoded before being committed to the map.
   *
   * @param params query string to convert
   * @return String-to-String map representing the query string
   */
  public static Map<String, String> toParamMap(String params)
  {
    Map<String, String> result = new HashMap<String, String>();
    if (StringUtil.isEmpty(params))
    {
      return result;
    }

    String[] parts = params.split("&");
    for (String part : parts)
    {
      // a parameter without a value (e.g. "x=") maps to an empty string
      String[] keyValue = part.split("=", 2);
      result.put(URLUTF8Encoder.decode(keyValue[0]),
                 keyValue.length > 1 ? URLUTF8Encoder.decode(keyValue[1]) : "");
    }

    return result;
  }

  /**
   * Get a query string from map, map may contain strings or arrays/vectors of strings
   *
   * @param params
   * @return string query string. URL encoding will be performed.
   */
  public static String getQueryString(Map<String, ?> params)
  {
    StringBuilder query = new StringBuilder();
    String amp = "";

    // The separator is set to "&" after every entry, even one that appended nothing, so a skipped
    // empty value followed by a later entry gives a leading or doubled '&'.
    for (Map.Entry<String, ?> entry : params.entrySet())
    {
      Object val = entry.getValue();
      String fmtKey = encodeUrl(entry.getKey());
      // A null value drops its key; a String value that is empty is dropped as well.
      if (val == null)
      {
        continue;
      }

      if (val instanceof String)
      {
        if (StringUtil.notEmpty((String)val))
        {
          query.append(amp).append(fmtKey).append("=").append(encodeUrl((String)val));
        }
      }
      else if (val instanceof String[])
      {
        String[] valArray = (String[])val;
        for (String v : valArray)
        {
          if (StringUtil.notEmpty(v))
          {
            query.append(amp).append(fmtKey).append("=").append(encodeUrl(v));
            amp = "&";
          }
        }
      }
      else if (val instanceof List)
      {
        List<String> vec = (List)val;
        for (String v : vec)
        {
          if (StringUtil.notEmpty(v))
          {
            query.append(amp).append(fmtKey).append("=").append(encodeUrl(v));
            amp = "&";
          }
        }
      }
      amp = "&";
    }

    return query.toString();
  }

  /**
   * Sets a key value pair in map, any existing value is replaced
   *
   * @param params  Hashtable
   * @param key
   * @param value a String, or array of Strings
   */
  public static void replaceParameter(Map<String, ?> params, String key, Object value)
  {
    Map<String, Object> p = (Map)params;
    p.put(key, value);
  }

  /**
   * Update a parameter in the URL, any existing parameter value is replace.
   * Use this method only when a parameter value has changed.
   *
   * @param url
   * @param key
   * @param value
   * @param encode true Encode key and value
   */
  public static String updateParameterInUrl(String url, String key, String value,
                                            boolean encode)
  {
    //Parse URL and remove the parameter key
    Map<String, List<String>> paramMap = getParameterMapping(url);
    // With encode false the key is taken as already encoded, so it is decoded to match the decoded
    // keys of the parsed map.
    if (!encode)
    {
      paramMap.remove(URLUTF8Encoder.decode(key));
    }
    else
    {
      paramMap.remove(key);
    }

    // Rebuilding the query re-encodes every remaining parameter and may change their order, since
    // the map is a Hashtable.
    String queryString = getQueryString(paramMap);
    String baseUrl = url;
    int quest = url.indexOf("?");
    // A '?' at index 0 is left in baseUrl, so a bare query string keeps its "?" prefix.
    if (quest > 0)
    {
      baseUrl = url.substring(0, quest);
    }

    /*
     * Append the updated query string after the base URL and add the new
     * parameter after the other parameters.
     */
    return addParameterToUrl(appendQueryParamStringToUrl(baseUrl, queryString), key, value, encode);
  }

  /**
   * Removes a parameter from a query string on token
   *
   * @param queryString query string containing parameter
   * @param paramKey name of parameter to remove
   * @return String query string with parameter key removed
   */
  public static String removeParameterFromQueryString(String queryString,
                                                      String paramKey)
  {
    if (StringUtil.notEmpty(queryString) && StringUtil.notEmpty(paramKey))
    {
      Map<String, List<String>> paramMap = getParameterMapping(queryString);
      // The query string comes back as given unless the key was present, so an untouched input is
      // never re-encoded.
      if (null != paramMap.remove(paramKey))
      {
        return getQueryString(paramMap);
      }
    }
    return queryString;
  }

  /**
   * Removes parameter keys from a url. The remaining parameters are
   * re-encoded and appended to the part of the url before the '?'.
   *
   * @param url
   * @param keys array of parameters to remove
   * @return String
   */
  public static String removeParametersFromUrl(String url,
                                               String... keys)
  {
    Map<String, List<String>> paramMap = getParameterMapping(url);
    for (String key : keys)
    {
      // Keys are compared with the decoded names of the parsed map, so pass them unencoded.
      paramMap.remove(key);
    }
    String queryString = getQueryString(paramMap);
    String baseUrl = url;
    int quest = url.indexOf("?");
    if (quest > 0)
    {
      baseUrl = url.substring(0, quest);
    }

    return appendQueryParamStringToUrl(baseUrl, queryString);
  }

  /**
   * <p>
   * Reformat URL to embed session information into URL. The session pattern:
   * </p>
   *
   * <pre>
   * /&lt;contextpath&gt;/@@/&lt;session-id&gt;/&lt;original uri&gt;
   * </pre>
   *
   * @param url URL to encode
   * @param sessionId session id to embed in url
   * @return String url with embedded session id
   */
  protected static String formatEmbeddedSessionUrl(String url,
                                                   String sessionId)
  {
    if (StringUtil.isEmpty(url))
    {
      return url;
    }

    // Find index of the first part of the URL you want to preserve.
    // http://XXXX<host-name>XXXXX/<context-path>/XXXXX<rest-of-uri>
    // idx should be at the place where the XXXX's are.
    int idx = url.indexOf("//");
    if (idx > -1)
    {
      idx = url.indexOf('/', idx + 2);
    }
    else
    {
      // A URL without "//" is taken as path-only, so its first slash starts the context path.
      idx = url.indexOf("/");
    }
    if (idx == -1)
    {
      return url;
    }

    // Find where the context path ends.
    // http://<host-name>/<context-path>XXXXX/<rest-of-uri>
    // idx should be at the place where the XXXX's are.
    idx = url.indexOf('/', idx + 1);
    if (idx == -1)
    {
      return url;
    }

    // Get the part that we need
    // http://<host-name>/<context-path>
    // prefix has the part highlighted in the line above.
    String prefix = url.substring(0, idx);

    // Get the part at the end.
    // XXXXXhttp://<host-name>/<context-path>XXXXXXX<rest-of-uri>
    // suffix has the part highlighted in the XXX's in the line above.
    idx = url.indexOf('/', idx);
    String suffix;
    if (idx != -1)
    {
      suffix = url.substring(idx);
    }
    else
    {
      suffix = "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append(prefix);
    if (!prefix.endsWith("/"))
    {
      sb.append("/");
    }
    sb.append(SESSION_TOKEN);
    sb.append(sessionId);
    sb.append(StringUtil.valueOf(suffix, ""));

    return sb.toString();
  }

  /**
   * <p>
   * Remove the session stub from URL and extract the main components of the
   * URL. This is the reverse of formatEmbeddedSessionUrl.
   * </p>
   *
   * <p>
   * The session pattern is the following:
   * <code>http://&lt;domain&gt;&lt;context-path&gt;/@@/&lt;session-id&gt;&lt;uri-path&gt;</code>
   * </p>
   *
   * @param url
   * @return String url with the session stub removed
   */
  public static String unformatEmbeddedSessionUrl(String url)
  {
    if (StringUtil.isEmpty(url))
    {
      return url;
    }

    // Find index to where the session ID begins.
    int idx = url.indexOf('/' + SESSION_TOKEN);
    if (idx == -1)
    {
      return url;
    }

    String prefix = url.substring(0, idx);

    // After the '/@@/' find the position of the slash to find where
    // the session ID ends and find where the end of the URI is.
    idx = url.indexOf('/', idx + 1 + SESSION_TOKEN.length());
    String suffix;
    if (idx == -1)
    {
      suffix = "";
    }
    else
    {
      suffix = url.substring(idx);
    }

    return prefix + suffix;
  }

  /**
   * <p>
   * Extract the session id from URL.
   * </p>
   *
   * <p>
   * The session pattern is the following:
   * <code>http://&lt;domain&gt;&lt;context-path&gt;/@@/&lt;session-id&gt;&lt;uri-path&gt;</code>
   * </p>
   *
   * <p>
   * The return value is the session ID retrieved from the URL. An empty url is
   * returned as is; an empty string is returned if the pattern is not found.
   * </p>
   *
   * @param url
   * @return String session id from URL
   */
  public static String getEmbeddedSessionId(String url)
  {
    // A null or empty URL is returned as is, while a URL without the token gives an empty string,
    // so callers see null only for null input.
    if (StringUtil.isEmpty(url))
    {
      return url;
    }

    // Find index to where the session ID begins.
    int idx = url.indexOf('/' + SESSION_TOKEN);
    if (idx == -1)
    {
      return "";
    }

    // The position of the session ID is the next position after
    // the first slash. Get the substring from there.
    String id = url.substring(idx + 1 + SESSION_TOKEN.length());

    // After the '/@@/' find the position of the slash to find where
    // the session ID ends and find where the end of the URI is.
    if (id.contains("/"))
    {
      id = id.substring(0, id.indexOf("/"));
    }
    else if (id.contains("?"))
    {
      id = id.substring(0, id.indexOf("?"));
    }

    return id;
  }

  /**
   * getRequestParameter
   *
   * Builds a table of parameters and returns a named parameter value
   *
   * @param req     HttpServletRequest
   * @param paramName String
   * @return String
   */
  public static String getRequestParameter(HttpServletRequest req, String paramName)
  {
    try
    {
      // Any exception from the container is swallowed and the query string is parsed by hand
      // instead, which ignores form body parameters.
      return req.getParameter(paramName);
    }
    catch (Exception e)
    {
      // fall back to parsing the query string;
      // only the last parameter value is required.
    }

    Map<String, List<String>> table = getParameterMapping(req);
    List<String> vals = table.get(paramName);

    if (vals == null || vals.size() == 0)
    {
      return "";
    }
    else
    {
      // Only the last of repeated values is returned; a missing parameter gives an empty string,
      // never null.
      return vals.get(vals.size() - 1 /*Last value*/);
    }
  }

  /**
   * Get single value from request
   *
   * @param urlPath String
   * @param paramName name of parameter
   * @return String value
   */
  public static String getRequestParameter(String urlPath, String paramName)
  {
    Map<String, List<String>> table = getParameterMapping(urlPath);
    List<String> vals = table.get(paramName);
    if (vals == null || vals.size() == 0)
    {
      return "";
    }
    else
    {
      return vals.get(vals.size() - 1 /*Last value*/);
    }
  }

  /**
   * Constructs a query string of "param=val" pairs separated by "&".
   * For example param1=val1&param2=val2&param3=val3
   *
   * @param request HttpServletRequest Servlet request.
   * @return String Query string in the form param=val for each parameter, val.
   */
  public static String constructQueryString(HttpServletRequest request)
  {
    Set<String> excludeList = Collections.emptySet();
    return constructQueryString(request, excludeList);
  }


  /**
   * Constructs a query string of "param=val" pairs separated by "&".
   * For example param1=val1&param2=val2&param3=val3
   *
   * @param request HttpServletRequest Servlet request.
   * @param excludeList collection of paramNames to be excluded.
   * @return String Query string in the form param=val for each parameter, val.
   */
  public static String constructQueryString(HttpServletRequest request,
                                            Set<String> excludeList)
  {
    String paramName;
    String paramValue;
    Enumeration paramNames;

    paramNames = request.getParameterNames();
    StringBuilder sb = new StringBuilder();
    while (paramNames.hasMoreElements())
    {
      paramName = (String)paramNames.nextElement();
      if (excludeList.contains(paramName))
      {
        continue;
      }
      else
      {
        // Names and values are appended unencoded, and only the first value of a multi-valued
        // parameter is kept.
        paramValue = (request.getParameter(paramName) == null ? "" : request.getParameter(paramName));
        sb.append(paramName).append("=").append(paramValue);
        // The '&' is decided by whether more names remain, so an excluded last name leaves a
        // trailing '&'.
        if (paramNames.hasMoreElements())
        {
          sb.append("&");
        }
      }
    }
    return sb.toString();
  }

  /**
   * Add a list of query strings to a existing url. This needs to be unescaped
   * without URL-encoding.
   *
   * @param url URL
   * @param queryParams string to append to existing url
   * @return String completed URL string
   */
  public static String appendQueryParamStringToUrl(String url,
                                                   String queryParams)
  {
    // A null URL gives an empty string, even when parameters are given.
    if (null == url)
    {
      return "";
    }
    return url + generateQueryStringToAdd(url, queryParams);
  }

  /**
   * Generates a string representing query parameters that can be appended to
   * an existing relative URL.  This method takes care of the different cases:
   * <UL>
   * <LI>return an empty string if the parameters are empty/null</LI>
   * <LI>return the parameters without any separator if the URL already ends with a ?</LI>
   * <LI>return the parameters without any separator if the URL already ends with a &</LI>
   * <LI>return a ? before the parameters if the URL contains no ?</LI>
   * <LI>return a & before the parameters Otherwise</LI>
   * </UL>
   *
   * @param url The URL to which the parameters will (potentially) be joined
   * @param queryParams The URL query parameters that need to be appended to the URL
   * @return The query parameters that need to be appended to the URL
   */
  private static String generateQueryStringToAdd(String url,
                                                 String queryParams)
  {
    if (StringUtil.isEmpty(queryParams))
    {
      return "";
    }

    int i = url.indexOf('?');
    if (i < 0)
    {
      return '?' + queryParams;
    }

    // The '?' is the last character of the URL
    if (++i == url.length())
    {
      return queryParams;
    }

    // A URL ending in '&' already has its separator, so none is added.
    if (StringUtil.isEqual(url.substring(url.length() - 1), "&"))
    {
      return queryParams;
    }

    return '&' + queryParams;
  }

  /**
   * Appends query parameters to a StringBuilder object containing the URL to
   * which the parameters should be appended.
   *
   * @param url The StringBuilder object containing the URL
   * @param queryParams The query parameters to be appended to the URL
   */
  public static void appendQueryParamStringToUrl(StringBuilder url, String queryParams)
  {
    url.append(generateQueryStringToAdd(url.toString(), queryParams));
  }

  /**
   * Add a key value pair to the given url with the supplied value.
   * The value may be encoded. If the encode flag is FALSE the
   * parameter name value pair will be added to the url AS PROVIDED.
   * Note that any special characters will need to have been encoded
   * BEFORE being passed to this method.
   *
   * null may be passed as the url and a string beginning with '?' will be
   * returned if this occurs.
   *
   * @param url
   * @param key a null key will throw IllegalArgumentException
   * @param value a null or empty value leaves the url unchanged
   * @param encode if TRUE do the encoding for both the key and value
   *
   * @return String url with added parameter
   */
  public static String addParameterToUrl(String url, String key,
                                         String value,
                                         boolean encode)
  {
    // This check runs before the null checks, so an empty value returns the URL unchanged, even a
    // null URL with a null key.
    if (StringUtil.isEmpty(value))
    {
      return url;
    }

    if (key == null)
    {
      throw new IllegalArgumentException();
    }

    if (url == null)
    {
      url = "";
    }

    // Never true here, since a null value has already returned above.
    if (value == null)
    {
      value = "";
    }

    // Encode the components
    if (encode)
    {
      key = encodeUrl(key);
      value = encodeUrl(value);
    }

    // Create a parameter string
    String parameter = key + '=' + value;

    // Add parameter to url
    int i = url.indexOf('?');
    if (i < 0)
    {
      return url + '?' + parameter;
    }
    // The '?' is the last character of the url
    if (++i == url.length())
    {
      return url + parameter;
    }
    return url + '&' + parameter;
  }

  /**
   * Add a key value pair to the given StringBuilder object
   * containing a URL
   * with the supplied value.  The value may be encoded.
   * If the encode flag is FALSE the
   * parameter name value pair will be added to the url AS PROVIDED.
   * Note that any special characters will need to have been encoded
   * BEFORE being passed to this method.
   *
   * @param url The URL
   * @param key a null key will throw IllegalArgumentException
   * @param value a null or empty value leaves the url unchanged
   * @param encode if TRUE do the encoding for both the key and value
   */
  public static void addParameterToUrl(StringBuilder url, String key,
                                       String value, boolean encode)
  {
    // Check for empty value
    if (StringUtil.isEmpty(value))
    {
      return;
    }

    // Check for null/illegal objects
    if (null == key)
    {
      throw new IllegalArgumentException("Key cannot be null");
    }
    if (null == url)
    {
      throw new IllegalArgumentException("StringBuilder containing the URL cannot be null.");
    }

    // Transform null into empty string
    if (null == value)
    {
      value = "";
    }

    // Encode components
    if (encode)
    {
      key = encodeUrl(key);
      value = encodeUrl(value);
    }

    // Create a parameter string
    StringBuilder parameter = new StringBuilder(key);
    parameter.append("=");
    parameter.append(value);

    // Add parameter to URL
    int i = url.indexOf("?");
    if (i < 0)
    {
      url.append("?");
      url.append(parameter.toString());
    }
    else
    {
      // Increment to see if the parameter is added after the '?'
      // character.  If the ? is the last character in the string,
      // the parameters do not need the ?
      i++;
      if (i == url.length())
      {
        url.append(parameter);
      }
      else
      {
        url.append("&");
        url.append(parameter);
      }
    }
  }

  /**
   * To be used to calculate the url to access a course as a guest user
   * @param course the Course to access
   * @return the url to access the course as a guest user
   */
  public static String calculateGuestAccessCourseUrl(Course course)
  {
    return calculateGuestAccessCourseUrl(course.getId().toExternalString(),
                                         course.getUltraStatus().isUltra());
  }

  /**
   * To be used to calculate the url to access a course as a guest user
   * @param courseId the external id of the course to access
   * @param isUltra whether the course is an Ultra course
   * @return the url to access the course as a guest user
   */
  public static String calculateGuestAccessCourseUrl(String courseId,
                                                     boolean isUltra)
  {
    String urlPath = calculateExternalCourseUrl(courseId, isUltra);

    if (StringUtil.isEmpty(urlPath))
    {
      return urlPath;
    }
    // With the Ultra UI on, the course path goes through the guest login, which gets the course
    // path as its new_loc parameter without further encoding.
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      urlPath = ULTRA_GUEST_PATH_FRAGMENT + urlPath;
    }

    return calculateFullUrl(urlPath);
  }

  /**
   * Calculates the full external URL for accessing a course.
   *
   * @param course
   *          the Course to access
   * @return the url to access the course normally
   */
  public static String calculateFullExternalCourseUrl(Course course)
  {
    String urlPath = calculateExternalCourseUrl(course);

    if (StringUtil.isEmpty(urlPath))
    {
      return urlPath;
    }

    return calculateFullUrl(urlPath);
  }

  /**
   * Calculates the full external URL for accessing a course.
   *
   * @param courseId
   *          the external id of the course to access
   * @param isUltra
   *          whether the course is an Ultra course
   * @return the url to access the course normally
   */
  public static String calculateFullExternalCourseUrl(String courseId,
                                                      boolean isUltra)
  {
    String urlPath = calculateExternalCourseUrl(courseId, isUltra);

    if (StringUtil.isEmpty(urlPath))
    {
      return urlPath;
    }

    return calculateFullUrl(urlPath);
  }

  /**
   * Calculates the URL for accessing a course, either in non-frame (ultra)
   * or frame mode (classic)
   *
   * @param course
   *          the Course to access
   * @return the url to access the course normally
   */
  public static String calculateExternalCourseUrl(Course course)
  {
    return calculateExternalCourseUrl(course.getId().toExternalString(),
                                      course.getUltraStatus().isUltra());
  }

  /**
   * Calculates the URL for accessing a course, either in non-frame mode (ultra)
   * or frame mode (classic)
   *
   * @param courseId
   *          the external id of the course to access
   * @param isUltra
   *          whether the course is an Ultra course
   * @return the url to access the course normally
   */
  public static String calculateExternalCourseUrl(String courseId,
                                                  boolean isUltra)
  {
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      return calculateUltraCourseUrl(courseId, isUltra);
    }
    else
    {
      // An empty relative URL is passed, so the course main page opens with an empty "sc"
      // parameter.
      return calculateCourseFrameUrl("", courseId);
    }
  }

  /**
   * To be used to calculate the url for a Ultra Course
   * @param course the Course to access
   * @return the url for a Ultra Course
   */
  public static String calculateUltraCourseUrl(Course course)
  {
    return calculateUltraCourseUrl(course.getId().toExternalString(),
                                   course.getUltraStatus().isUltra());
  }

  /**
   * To be used to calculate the url for a Ultra Course
   * @param courseId
   * @param isUltraCourse
   * @return the url for a Ultra Course
   */
  public static String calculateUltraCourseUrl(String courseId,
                                               boolean isUltraCourse)
  {
    // Example: "_5_1" gives "/ultra/courses/_5_1/outline" for an Ultra course and
    // "/ultra/courses/_5_1/cl/outline" otherwise.
    return "/ultra/courses/" + courseId + (isUltraCourse ? "" : "/cl")
           + "/outline";
  }

  /**
   * Calculates the full URL to the given relative URL shown in the given tab group.
   *
   * @param host       The hostname to use on the resulting url.
   * @param isSecure   Not used.
   * @param relativeUrl   The application context-relative URL to translate.
   * @param tabStr Name of the tabGroup to display.
   * @return String  Full URL of the relative URL, or null if an error occurs.
   */
  @Deprecated
  public static String calculateFullTabFrameUrl(String host, boolean isSecure, String relativeUrl, String tabStr)
  {
    try
    {
      //Add the query-string & frame-params to the relativeUrl
      relativeUrl = calculateTabFrameUrl(relativeUrl, tabStr);

      //Translate the relative URL to a full URL.
      return calculateFullUrl(host, isSecure, relativeUrl);
    }
    catch (Exception e)
    {
        LogServiceFactory.getInstance().logWarning("", e);
    }
    return null;
  }

  /**
   * Calculates the full URL to the given relative URL shown in the given tab group.
   * It derives the base URL from the current request.
   *
   * @param request HttpServletRequest
   * @param relativeUrl   The application context-relative URL to translate.
   * @param tabStr Name of the tabGroup to display.
   * @return String  Full URL of the relative URL, or null if an error occurs.
   */
  public static String calculateFullTabFrameUrl(HttpServletRequest request,
                                                String relativeUrl, String tabStr)
  {
    try
    {
      //Add the query-string & frame-params to the relativeUrl
      relativeUrl = calculateTabFrameUrl(relativeUrl, tabStr);

      //Translate the relative URL to a full URL.
      return calculateFullUrl(request, relativeUrl);
    }
    catch (Exception e)
    {
        LogServiceFactory.getInstance().logWarning("", e);
    }
    return null;
  }

  /**
   * Calculates the relative URL which when used should force the application
   * to the given frameset page and TabGroup.
   *
   * @param relativeUrl The application context-relative URL to be displayed
   * in the server-loadable frame.
   * @param tabStr Name of the TabGroup to show (courses, community, services or admin).
   * @return A relative URL that, when anchored to the full hostname and port
   * path, will yield the full URL for the requested server page to frameset,
   * or null if an error occurs.
   *
   * @see blackboard.portal.view.FramesetUtil
   */
  public static String calculateTabFrameUrl(String relativeUrl, String tabStr)
  {
    try
    {
      //Set the page to be loaded by the bottom frame.
      Tab.TabType tabGroup = null;
      // A null or unrecognized name leaves tabGroup null for FramesetUtil to handle.
      if (tabStr != null)
      {
        if (tabStr.equalsIgnoreCase(Tab.TabType.courses.name()))
        {
          tabGroup = Tab.TabType.courses;
        }
        else if (tabStr.equalsIgnoreCase(Tab.TabType.community.name()))
        {
          tabGroup = Tab.TabType.community;
        }
        else if (tabStr.equalsIgnoreCase(Tab.TabType.services.name()))
        {
          tabGroup = Tab.TabType.services;
        }
        else if (tabStr.equalsIgnoreCase(Tab.TabType.admin.name()))
        {
          tabGroup = Tab.TabType.admin;
        }
      }

      //Wrap the url in the frameset of the tab group.
      relativeUrl = FramesetUtil.getTabGroupUrl(tabGroup, relativeUrl);

      return relativeUrl;
    }
    catch (Exception e)
    {
        LogServiceFactory.getInstance().logWarning("", e);
    }
    return null;
  }

  /**
   * Calculates the full frameset URL to a given course page and frameset,
   * using the given host name.
   *
   * @param host hostName
   * @param isSecure Not used.
   * @param relativeUrl An application context-relative URL to a relevant content-frame
   * page within the given course.
   * @param courseId a String representing the course ID to which the frame should be assigned.
   * @return The full URL for the requested course page in a frameset.
   * May return null if an error occurs.
   */
  @Deprecated
  public static String  calculateFullCourseFrameUrl(String host, boolean isSecure,
                                                    String relativeUrl, String courseId)
  {
    try
    {
      //Add the query-string & frame-params to the relativeUrl
      String topFrameUrl = calculateCourseFrameUrl(relativeUrl, courseId);

      //Translate the relative URL to a full URL.
      return calculateFullUrl(host, isSecure, topFrameUrl);
    }
    catch (Exception e)
    {
        LogServiceFactory.getInstance().logError("Error", e);
    }
    return null;
  }

  /**
   * Calculates the full frameset URL to a given course page and frameset.
   * The base URL is derived from the given request.
   *
   * @param request HttpServletRequest the current request and context.
   * @param relativeUrl An application context-relative URL to a relevant content-frame
   * page within the given course.
   * @param courseId a String representing the course ID to which the frame should be assigned.
   * @return The full URL for the requested course page in a frameset.
   * May return null if an error occurs.
   */
  public static String  calculateFullCourseFrameUrl(HttpServletRequest request,
                                                    String relativeUrl,
                                            String courseId)
  {
    try
    {
      //Add the query-string & frame-params to the relativeUrl
      String topFrameUrl = calculateCourseFrameUrl(relativeUrl, courseId);

      //Translate the relative URL to a full URL.
      return calculateFullUrl(request, topFrameUrl);
    }
    catch (Exception e)
    {
        LogServiceFactory.getInstance().logError("Error", e);
    }
    return null;
  }

  /**
   * Calculates the URL to a given course page and frameset.
   * The page is shown within the course in the courses tab group, or the
   * community tab group for organizations.<p>
   *
   * This method does ** NOT ** encode the session into the url.
   *
   * @param relativeUrl An application context-relative URL to a relevant content-frame
   * page within the given course.
   * @param courseId a String representing the course ID to which the frame should be assigned.
   * @return A relative URL that, when anchored to the full hostname and port
   * path, will yield the full URL for the requested course page in a frameset.
   * May return null if an error occurs.
   */
  public static String calculateCourseFrameUrl(String relativeUrl, String courseId)
  {
    try
    {
      CourseManager courseMgr = CourseManagerFactory.getInstance();
      // A lookup failure or unknown course goes to the catch below and gives null.
      Course course = courseMgr.getCourse(Id.generateId(Course.DATA_TYPE, courseId));
      // Any service level other than community counts as a course and picks the courses tab.
      boolean isCourse = (!course.getServiceLevelType().equals(Course.ServiceLevel.COMMUNITY));
      Tab.TabType tabGroup = isCourse ? Tab.TabType.courses : Tab.TabType.community;

      // Encode the url so it can be passed as the "sc" parameter.
      String urlWithinCourse = encodeUrl(relativeUrl);

      String urlWithinFrameset = "/webapps/blackboard/execute/courseMain?course_id=" + courseId  + "&sc=" + urlWithinCourse;
      //Wrap the url in the frameset of the tab group.
      return FramesetUtil.getTabGroupUrl(tabGroup, urlWithinFrameset);

    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error", e);
    }

    return null;
  }

  /**
   * Translates a relative app-server URL to a full URL. The file name is always escaped.
   *
   * @param host       The hostname to use on the resulting url.
   * @param isSecure   Not used.
   * @param relativePath   The application context-relative URL to translate.
   * @return String  Full URL of the relative URL.
   */
  @Deprecated
  public static String calculateFullUrl(String host, boolean isSecure,
                                        String relativePath)
  {
    return calculateFullUrl(host, relativePath, true );
  }

  /**
   * Same as calculateFullUrl(host, isSecure, relativeUrl);
   * however the UTF8 URL escaping is optional
   *
   * @param host
   * @param isSecure Not used.
   * @param relativeUrl
   * @param escapeFilename
   *
   * @return String href
   */
  @Deprecated
  public static String calculateFullUrl(String host, boolean isSecure, String relativeUrl, boolean escapeFilename)
  {
    return calculateFullUrl( host, relativeUrl, escapeFilename, false, false);
  }
  /**
   * Calculate the full URL for the passed-in relativeURL.
   * If the relativePath already has the protocol in it, no base url is added.
   * This will calculate the url from the REQUEST object else it will use the host passed in. If no host passed in
   * it use the VIRTUAL HOST or the Default.
   *
   * @param host, to be used when forceHost is true, otherwise request.getServerName()
   * @param isSecure Not used.
   * @param relativePath, may already has protocol info
   * @param escapeFilename
   * @param includePortNum, indicate this option should be used
   * @param forceHost, indicate the host should be used even if request is present, otherwise request.getServerName()
   * @return String url
   *
   */
  public static String calculateFullUrl(String host, boolean isSecure, String relativePath, boolean escapeFilename, boolean includePortNum, boolean forceHost)
  {
    return calculateFullUrl(host, relativePath, escapeFilename, includePortNum, forceHost);
  }
  public static String calculateFullUrl(String host, String relativePath, boolean escapeFilename, boolean includePortNum, boolean forceHost)
  {
    StringBuilder fullUrl = new StringBuilder();
    // If we DON'T have a protocol in our already passed-in relativePath:
    if (!relativePath.toLowerCase().startsWith("http://") &&
        !relativePath.toLowerCase().startsWith("https://"))
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      HttpServletRequest request = ctx.getRequest(); 

      // With no request in the context, the base URL comes from configuration instead.
      fullUrl.append(buildBaseUrl(request, forceHost, host, includePortNum));

      if (!relativePath.startsWith("/"))
      {
        fullUrl.append("/");
      }
    }
    fullUrl.append(relativePath);
    // Escape the file name.
    if (escapeFilename)
    {
      return escapeRequestFileName(fullUrl.toString());
    }
    return fullUrl.toString();
  }

  /**
   * Check if url is an absolute url
   *
   * @param url
   * @return true if absolute URL, false otherwise
   */
  public static boolean isFullUrl(String url)
  {
       String lowerUrl = url.toLowerCase();
      return lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");
  }

  /**
   * Internal method to build the base url given the request and host.
   *
   * @param request
   * @param forceHost
   * @param host
   * @param includePortNum
   * @return Base URL string
   */
  private static StringBuilder buildBaseUrl(HttpServletRequest request, boolean forceHost, String host, boolean includePortNum)
  {
    String protocol;
    String hostname;
    int port;

    if (request != null)
    {
      protocol = request.getScheme().toLowerCase();
      // The passed host is used only with forceHost set and a non-empty host; otherwise the
      // request's server name wins.
      hostname = (forceHost && StringUtil.notEmpty(host)) ? host : request.getServerName();
      port = request.getServerPort();
    }
    else
    {
      ConfigurationService configService = ConfigurationServiceFactory.getInstance();
      protocol = configService.getBbProperty("bbconfig.frontend.protocol", "https");
      // Without forceHost, getHostName still prefers the context's request host, and uses the
      // given host only when there is none.
      hostname = (forceHost && StringUtil.notEmpty(host)) ? host : getHostName(host);
      port = getFrontendPortNumber(protocol);
    }

    StringBuilder url = new StringBuilder();

    url.append(protocol);
    url.append(PROTOCOL_SEPARATOR);
    url.append(hostname);
    // The default port is left out, e.g. "https" on 443 gives no ":443"; an unknown protocol
    // throws from getDefaultPortNumber.
    if (includePortNum || !isDefaultPort(protocol, port))
    {
      url.append(":");
      url.append(port);
    }

    return url;
  }

  /**
   * Calculates a URL which will send an HTTP redirect to the browser to force
   * the user onto an HTTPS connection.  The host name/domain is taken directly
   * from the HTTP request header, and the port is changed to the HTTPS appserver port.
   */
  public static String calculateHttpsRedirectLocation(HttpServletRequest request)
  {
    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    // Each port property must be set and numeric, or parseInt throws NumberFormatException.
    int appHttpPort = Integer.parseInt(configService.getBbProperty("bbconfig.appserver.http.portnumber"));
    int appHttpsPort = Integer.parseInt(configService.getBbProperty("bbconfig.appserver.https.portnumber"));
    int frontendPort = Integer.parseInt(configService.getBbProperty("bbconfig.frontend.portnumber"));

    return calculateHttpsRedirectLocation(request, appHttpPort, appHttpsPort, frontendPort);
  }

  /**
   * @return The full URL including query string.
   */
  public static String getUrlWithParameters(HttpServletRequest request)
  {
    StringBuffer sb = request.getRequestURL();
    String queryString = Strings.nullToEmpty(request.getQueryString());
    if (!queryString.isEmpty())
    {
      sb.append("?").append(queryString);
    }
    return sb.toString();
  }

  /**
   * Calculates a URL which will send an HTTP redirect to the browser to force
   * the user onto an HTTPS connection.  The host name/domain is taken directly
   * from the HTTP request header. The port becomes the HTTPS appserver port if the
   * request came on the HTTP appserver port, otherwise the frontend port.
   *
   * @param request           The current HTTP servlet request.
   * @param appHttpPort       bbconfig.appserver.http.portnumber
   * @param appHttpsPort      bbconfig.appserver.https.portnumber
   * @param frontendHttpsPort bbconfig.frontend.portnumber
   * @return The new URL
   */
  public static String calculateHttpsRedirectLocation(HttpServletRequest request,
                                                      int appHttpPort,
                                                      int appHttpsPort,
                                                      int frontendHttpsPort)
  {
    StringBuilder location = new StringBuilder();

    location.append(HTTPS_PROTOCOL);
    location.append(PROTOCOL_SEPARATOR);
    location.append(request.getServerName());

    // Only a request on the appserver HTTP port goes to the appserver HTTPS port; any other port
    // goes to the frontend port.
    int port = ((request.getServerPort() == appHttpPort) ? appHttpsPort : frontendHttpsPort);
    if (!isDefaultPort(HTTPS_PROTOCOL, port))
    {
      location.append(':');
      location.append(port);
    }

    String requestUri = Strings.nullToEmpty(request.getRequestURI());
    if (!requestUri.isEmpty())
    {
      location.append(requestUri);
    }
    else
    {
      // An empty request URI means the site root; add the trailing slash.
      location.append('/');
    }

    String queryString = Strings.nullToEmpty(request.getQueryString());
    if (!queryString.isEmpty())
    {
      location.append('?');
      location.append(queryString);
    }

    return location.toString();
  }

  /**
   * Gets the frontend port number.
   * If the property is not set then the default port for the protocol is returned.
   */
  protected static int getFrontendPortNumber(String protocol)
  {
    // find the port number in the bb properties
    String portStr = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.portnumber");
    // if the property is null or empty, return the default port number
    if (StringUtil.isEmpty(portStr))
    {
      return getDefaultPortNumber(protocol);
    }

    // The value is trimmed before parsing; a non-numeric value throws NumberFormatException.
    return Integer.parseInt(portStr.trim());
  }

  /**
   * Gets the appserver port number for the given protocol (HTTP vs HTTPS).
   * If the property is not set an IllegalStateException is thrown.
   */
  private static int getAppserverPortNumber(String protocol)
  {
    // find the port number in the bb properties
    String property = "bbconfig.appserver." + protocol + ".portnumber";
    String port = ConfigurationServiceFactory.getInstance().getBbProperty(property);

    // the appserver port must be configured
    Preconditions.checkState(null != port && !port.isEmpty(),
                             "An empty port was returned for %s",
                             property);
    return Integer.parseInt(port);
  }

  /**
   * Gets the default port number for the given protocol (HTTP vs HTTPS).
   */
  public static int getDefaultPortNumber(String protocol)
  {
    // Lowercased first, so "HTTPS" gives 443; a null protocol throws NullPointerException.
    switch (protocol.toLowerCase())
    {
      case HTTP_PROTOCOL:
        return HTTP_PORT_DEFAULT;
      case HTTPS_PROTOCOL:
        return HTTPS_PORT_DEFAULT;
      default:
        throw new IllegalArgumentException("Unknown protocol " + protocol);
    }
  }

  /**
   * Whether the given port is the default for the given protocol.
   *
   * @param protocol  See constants above.
   * @param port
   * @return true if default; false if not
   */
  private static boolean isDefaultPort(String protocol, int port)
  {
    return port == getDefaultPortNumber(protocol);
  }

  /**
   * Resolves the host name: the request host when a request context is
   * available, otherwise the passed in host, otherwise the virtual host or
   * the configured frontend host name.
   *
   * @param defaultHost String  Host name used when no request context is available.
   * @return String hostname
   */
  public static String getHostName(String defaultHost)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();

    String theHost = "";

    // First use the request value when available.
    if (ctx.hasRequestContext())
    {
      theHost = ctx.getHostName();
    }
    else
    {
      if (StringUtil.notEmpty(defaultHost))
      {
        theHost = defaultHost;
      }
      else
      {
         // Otherwise use the configuration values.
         try
         {
           // Use the current virtual host object if available and the hostname is valid.
           if (ctx.getVirtualHost() != null)
           {
             theHost = ctx.getVirtualHost().getHostname();
           }
           // If there is no virtual host object set or the hostname is invalid then use config.
           if (StringUtil.isEmpty(theHost))
           {
             theHost = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.fullhostname");
           }
         }
         catch (Exception e)
         {
           throw new NestedRuntimeException(e);
         }
      }
    }
    return theHost;
  }

  /**
   * Always returns true.
   *
   * @return true
   */
  @Deprecated
  public static boolean isSystemSSL()
  {
    return isPartialOrForcedSystemSSL();
  }

  /**
   * Always returns true.
   *
   * @return true
   */
  @Deprecated
  public static boolean isLoginSSL()
  {
    return true;
  }

  /**
   * Always returns true.
   *
   * @return true
   */
  @Deprecated
  public static boolean isPartialOrForcedSystemSSL()
  {
    return true;
  }

  /**
   * Always returns true.
   *
   * @return true
   */
  @Deprecated
  public static boolean isForcedSystemSSL()
  {
    return true;
  }

  /**
   * Always returns true.
   *
   * @return true
   */
  @Deprecated
  public static boolean isAdminSSL()
  {
    return true;
  }


  /**
   * Test if URL is empty or contains a parent path element ("../")
   * @param url
   * @return true if the URL is empty or contains "../"
   */
  public static boolean notAbsoluteURL(String url)
  {
    if (StringUtil.isEmpty(url))
    {
      return true;
    }
    // Only the "../" sequence counts, so a trailing ".." or "..\\" does not.
    return url.contains("../");
  }


  /**
   * sets session toc location
   * @param request
   * @throws PersistenceException
   */
  public static void setContentUrlForToc(HttpServletRequest request)
  throws PersistenceException
  {
    StringBuffer path = request.getRequestURL();
    String query = request.getQueryString();
    if(null != query)
    {
      path.append("?").append(query);
    }
    setContentUrlForToc(path.toString(), request);
  }


  /**
   * sets session toc location with the url passed in
   * @param path url to set for toc
   * @param request
   * @throws PersistenceException
   */
  public static void setContentUrlForToc(String path, HttpServletRequest request)
  throws PersistenceException
  {
    BbSessionManagerService sessionService =
      BbSessionManagerServiceFactory.getInstance();
    BbSession bbSession = sessionService.getSession(request);
    bbSession.setGlobalKey(SESSION_IND_LOC_KEY, path);
  }

  /**
   * escape a link to a file in the content Collections/File Manager
   *
   * an example of link is
   * /courses/878/Coursedocs/How%20to%20document%20edits%20and%20corrections.doc
   *
   * @param request
   * @param strUrl
   * @return a prepared URI encoded link to a file in Collection/File manager
   */
  public static String escapeContentFileUrl( HttpServletRequest request, String strUrl )
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("java_utils");
    String contentError = bundle.getString( "content.error" );

    int iCourses = strUrl.indexOf( "/courses" );

    // Only URLs containing "/courses" are accepted; the exception message is the localized
    // "content.error" text.
    if (iCourses < 0 )
      throw new RuntimeException( contentError );

    // tmpUrl has the query and fragment cut off but is never used after this; the escape below
    // works on strUrl.
    int iQuery = strUrl.indexOf( "?" );
    String tmpUrl = strUrl;
    if ( iQuery > 0 )
      tmpUrl = tmpUrl.substring( 0, iQuery );

    int iRef = tmpUrl.indexOf( "#" );

    if ( iRef > 0 )
      tmpUrl  = tmpUrl.substring( 0, iRef) ;

    String rootUrl = "";
    String pathUrl = strUrl;

    if ( iCourses >= 0 )
    {
      rootUrl = strUrl.substring( 0, iCourses);
      pathUrl = strUrl.substring( iCourses);
    }

    String newUrl = rootUrl + pathUrl ;

    // handle other rare exceptions, like windows-like path
    newUrl = newUrl.replace( '\\', '/' );

    return escapeRequestFileName( newUrl );
  }

  /**
   * URL encode a tag
  *
   * @param param
   * @return String encoded in %{tag} format
   */
  public static String encodeUrl(String param)
  {
        return URLUTF8Encoder.encode(param, URLUTF8Encoder.Option.ALTERNATE_SPACE);
  }

  /**
   * URL encode a tag using safe slash technique. Use for URL path filename
   *
   * @param param
   * @return String encoded in %{tag} format
   */
  public static String encodePathSafeUrl(String param)
  {
    return URLUTF8Encoder.encode(param,URLUTF8Encoder.Option.ALTERNATE_SPACE, URLUTF8Encoder.Option.SKIP_SLASH);
  }

  /**
   * Decode a URL-encoded UTF-8 string
   *
   * @param param
   * @return String decoded value
   *
   */
  public static String decodeUrl(String param)
  {
      return URLUTF8Encoder.decode(param);
  }

  /**
  * Escape the file name part of a request url. Use encodePathSafeUrl when using Java.net stuffs
  *
  * @param url  request string
  * @return a prepared URI encoded link
  */
  private static String escapeRequestFileName(String url)
  {
    // safely separate url, filename and querystring
    String queryString = "";
    String fileName = "";
    String preFile = "";
    // The last '?' splits off the query, so a '?' inside a query value can move the split point.
    int pos = url.lastIndexOf("?");
    if (pos >= 0)
    {
      queryString = url.substring(pos);
    }
    else
    {
      pos = url.length();
    }

    int slashPos = url.lastIndexOf("/");
    // Only the segment after the last slash before the query is encoded; a slash after the '?'
    // leaves the whole part before it unencoded.
    if (slashPos >= 0 && slashPos < pos)
    {
      preFile = url.substring(0, slashPos + 1);
      fileName = url.substring(slashPos + 1, pos);
    }
    else
    {
      preFile = url.substring(0,pos );
    }

    // escape url
    fileName = encodePathSafeUrl(fileName);

    StringBuilder encodedUrl = new StringBuilder();
    encodedUrl.append(preFile);
    encodedUrl.append(fileName);
    encodedUrl.append(queryString);

    return encodedUrl.toString();
  }

  /**
   * Get session stub for embedded session
   *
   * @param request HttpServletRequest
   * @return String  Session stub
   */
  public static String getSessionStub(HttpServletRequest request)
  {
    BbSessionManagerService sessionService =
      BbSessionManagerServiceFactory.getInstance();

    BbSession bbSession = sessionService.getSession(request);

    // The stub has the shape that unformatEmbeddedSessionUrl and getEmbeddedSessionId look for.
    return "/@@/"  + bbSession.getBbSessionIdMd5();
  }

    /**
     * Calculates the full URL to the given relative URL. The file name is not escaped.
     *
     * The host is not passed in; it is taken from the current context.
     *
     * @param relativePath The application context-relative URL to translate.
     * @return String Full URL of the relative URL.
     */
    public static String calculateFullUrl(String relativePath)
    {
      return calculateFullUrl(relativePath, false);
    }

    /**
     * Will combine all of the components given and create a url that uses only one slash between each one.
     *
     * Example:
     *
     * param1   = content
     * param2   = webapps
     * param3   = home/index.html
     * isRelative = false
     *
     * result   = /content/webapps/home/index.html
     *
     * All leading and trailing slash on each component with be removed.
     *
     * @param isRelative  If false, the url starts with a slash.
     * @param components  The url components.
     * @return The combined url or null if components is null or empty.
     */
    public static String combineUrlComponents(boolean isRelative, String ... components)
    {
      // Null or no components give null, while components that are all empty give "/" or ""
      // depending on isRelative.
      if ((components == null) || (components.length == 0))
      {
        return null;
      }
      // Default result
      String url = null;
      StringBuilder urlBuf = new StringBuilder();
      // Start adding a slash unless it's relative
      if (!isRelative)
      {
          urlBuf.append("/");
      }
      // Determines wether or not the slash should be added before appending the next part.
      boolean addSlash = false;
      for (String component : components)
      {
        // Inner slashes stay, so "a//b" is kept as is; only leading and trailing ones go.
        component = stripUrlSlashes(component);
        // Make sure its not null or empty
        if (!StringUtil.isEmpty(component))
        {
          // Append a slash
          if (addSlash)
          {
            urlBuf.append("/");
          }
          urlBuf.append(component);
          addSlash = true;
        }
      }
      // Convert the Builder to a string
      url = urlBuf.toString();
      return url;
    }

    /**
     * Strips out ending and starting slashes from the value.
     * Only slash marks are stripped out starting and ending.
     * After the starting and ending slash marks are removed, the remaining text is returned.
     *
     * Example
     *
     * Input    = /a/b/c/
     * Result   = a/b/c
     *
     * @param val String
     * @return String
     */
    public static String stripUrlSlashes(String val)
    {
      if (StringUtil.isEmpty(val))
      {
        return val;
      }
      // remove all of the starting slash marks
      while(val.startsWith("/"))
      {
        // remove the character at position 0
        val = val.substring(1);
      }
      // remove all of the ending slash marks
      while(val.endsWith("/"))
      {
        // remove the character at position length-1
        val = val.substring(0, val.length()-1);
      }
      return val;
    }

    /**
     * Calculates the full URL to the given relative URL using the given host name.
     * The file name is not escaped.
     *
     * @param relativePath
     * @param hostName
     * @return String Full URL of the relative URL.
     */
    public static String calculateFullUrl(String relativePath, String hostName)
    {
      return calculateFullUrl(hostName, relativePath, false);
    }

    public static String calculateFullUrl(String hostName, String relativePath,
                                          boolean escapeFilename)
    {
      return calculateFullUrl(hostName, relativePath, escapeFilename, false, false);
    }

    /**
     * Calculates the full URL to the given relative URL.
     *
     * The host is not passed in; it is taken from the current context.
     *
     * @param relativePath The application context-relative URL to translate.
     * @param escapeFilename boolean Whether or not the filename should be encoded.
     * @return String Full URL of the relative URL.
     */
    public static String calculateFullUrl(String relativePath, boolean escapeFilename)
    {
      // The empty host means the host comes from the context or configuration.
      return calculateFullUrl("", relativePath, escapeFilename);
    }

    /**
     * Calculates the full URL to the given relative URL. Accesses the request
     * for parameters relevant to building the URL. Encodes filename by default.
     *
     * @param request The request to pull info from
     * @param relativePath The application context-relative URL to translate.
     * @return String Full URL to the given relative URL.
     */
    public static String calculateFullUrl(HttpServletRequest request, String relativePath)
    {
      return calculateFullUrl(request, relativePath, true);
    }

    /**
     * Calculates the full URL to the given relative URL. Accesses the request
     * for parameters relevant to building the URL.
     *
     * @param request The request to pull info from
     * @param relativePath The application context-relative URL to translate.
     * @param escapeFileName Whether or not the filename should be encoded.
     * @return String Full URL to the given relative URL.
     */
    public static String calculateFullUrl(HttpServletRequest request,
                                          String relativePath,
                                          boolean escapeFileName)
    {
      return calculateFullUrl(request, relativePath, escapeFileName, false);
    }

    /**
     * Calculates the full URL to the given relative URL. Accesses the request
     * for parameters relevant to building the URL.
     *
     * @param request The request to pull info from
     * @param relativePath The application context-relative URL to translate.
     * @param escapeFileName Whether or not the filename should be encoded.
     * @param includePortNum Whether or not the port number should be included
     * @return String Full URL to the given relative URL.
     */
    public static String calculateFullUrl(HttpServletRequest request,
                                          String relativePath,
                                          boolean escapeFileName,
                                          boolean includePortNum)
    {
      // If we DON'T have a protocol in our already passed-in relativePath:
      StringBuilder fullUrl = new StringBuilder();
      // Unlike the host-based overload, this one uses the given request even when it is null, then
      // falls back to configuration.
      if (!relativePath.toLowerCase().startsWith("http://") &&
          !relativePath.toLowerCase().startsWith("https://"))
      {
        fullUrl.append(buildBaseUrl(request, false, null, includePortNum));
        if (!relativePath.startsWith("/"))
        {
          fullUrl.append("/");
        }
      }
      fullUrl.append(relativePath);
      if (escapeFileName)
      {
        // Do the character transforms
        return escapeRequestFileName(fullUrl.toString());
      }
      return fullUrl.toString();
    }

    /**
     * <p>Gets the query string from the full url.</p>
     *
     * @param fullUrl
     * @return the part after the first '?', or an empty string
     */
     public static String getQueryString(String fullUrl)
     {
       int indexOfQuestionMark = fullUrl.indexOf("?");
       if (indexOfQuestionMark == -1)
       {
         return "";
       }
       return fullUrl.substring(indexOfQuestionMark+1);
     }

     /**
      * <p>Gets the RequestString from the full url. For
      * http://localhost:8080/bbaccounting/tst?a=c
      * URL, getRequestString would return
      * http://localhost:8080/bbaccounting/tst
      * </p>
      *
      * @param fullUrl
      * @return the part before the first '?', or an empty string if there is none
      */
      public static String getRequestString(String fullUrl)
      {
        int indexOfQuestionMark = fullUrl.indexOf("?");
        if (indexOfQuestionMark == -1)
        {
          // A URL without '?' gives an empty string rather than the URL itself.
          return "";
        }
        return fullUrl.substring(0, indexOfQuestionMark);
      }

 /**
  * Use URI to verify a valid URL and return back the sanitized URL string, or
  * a default value when the input URL has an error. The allowable URL syntax is
  * the generic URI syntax as defined in http://www.ietf.org/rfc/rfc2396.txt
  *
  * @param input URL entered by the user. An empty input is returned as is.
  *
  * @param defaultOutput a default URL or relative URI that will be used
  *         incase the input URL has error.
  *
  * @return Verified URL string. It can be a default URL if there is error in the input URL
  */
 public static String sanitizeUrl( String input, String defaultOutput )
 {
   if ( StringUtil.isEmpty( input ))
   {
     return input;
   }

  URI uri = getURI( input );
  if ( uri != null )
  {
    return uri.toString();
  }

  return defaultOutput;
 }


 /**
  * Use this to return a java.net.URI
  * @param input String URL text, can be either Absoulute or relative
  * @return URI object, or null if the input is empty or not a valid URI
  */
 public static URI getURI( String input )
 {
   URI uri = null;

   try
   {
     if ( StringUtil.notEmpty( input ))
     {
       // The input is trimmed before parsing, so the result of sanitizeUrl can differ from its
       // input by whitespace.
       uri = new URI( input.trim() );
     }
   }
   catch (URISyntaxException e)
   {
     LogServiceFactory.getInstance().logError( "Not a proper URI syntax as defined in http://www.ietf.org/rfc/rfc2396.txt", e);
   }
   return uri;
 }

 /**
  * Determine if a path is a known protocol.
  * @param path
  * @return String protocol
  */
  public static String getProtocol(String path)
  {
    if (StringUtil.notEmpty(path))
    {
      path = path.trim().toLowerCase();
      if (path.startsWith(HTTP_PROTOCOL +PROTOCOL_SEPARATOR))
      {
        return HTTP_PROTOCOL;
      }
      else if (path.startsWith(HTTPS_PROTOCOL +PROTOCOL_SEPARATOR))
      {
        return HTTPS_PROTOCOL;
      }
      else if (path.startsWith(MAILTO_PROTOCOL +":"))
      {
        return MAILTO_PROTOCOL ;
      }
      else if (path.startsWith(JAVASCRIPT_PROTOCOL +":"))
      {
        return JAVASCRIPT_PROTOCOL ;
      }
    }
    return null;
  }

  /**
   * Get URL in a way that will work with or without content system filtering.
   *
   * @param request
   * @param content
   * @param cf
   * @return String href  URL in a way that will work with or without content system filtering.
   */
  public static String getContentFileUrl(HttpServletRequest request, Content content, ContentFile cf)
  {
    String strURLToFile = null;
    if ( cf.getStorageType() == AbstractContentFile.StorageType.CS)
    {
      String name = cf.getName();

      // A CS name containing ':' keeps only the text after the last ':', and that text is not
      // encoded.
      if (name.contains(":"))
      {
        // Names that still carry a prefix up to the last ':' are used without it.
        strURLToFile = name.substring(name.lastIndexOf(":") + 1);
      }
      else
      {
      // Special case , when contentFile name has "+" it actually means blank,
      // while when creating Link it means "+", so its should be url encoded from request.serverpath
      strURLToFile = encodePathSafeUrl(name);
      }
      strURLToFile = ContentSystemServiceExFactory.getInstance().getNavigationManager().getRelativeWebDAVURI(strURLToFile);
 }
    else
    {

        FileSystemService fss = FileSystemServiceFactory.getInstance();
        CourseContentFileManager cMgr = (CourseContentFileManager)fss.getFileManager(Content.DATA_TYPE);
        try
        {
          Id id = Id.generateId(Course.DATA_TYPE, content.getCourseId().toExternalString());
          strURLToFile = cMgr.getWebRootDirectory(id, content.getId()) + cf.getName();
        }
        catch (Exception e)
        {
          throw new NestedRuntimeException("Could not retrieve web root", e);
        }
        strURLToFile = escapeContentFileUrl(request, strURLToFile);
      }
   return strURLToFile;
  }

  /**
   * Computes the URL which when used should force the application
   * to the given frameset page and TabGroup.
   *
   * @param tabTabGroupId an Id representing the TabGroup to display in the top frame.
   * @param bottomFrameUrl The application context-relative URL to be displayed
   * in the server-loadable (bottom) frame.
   * @return A relative URL that, when anchored to the full hostname and port
   * path, will yield the full URL for the requested server page to frameset.
   *
   * @see blackboard.portal.view.FramesetUtil
   */
  @Deprecated
  public static String getTopFrameRefreshUrl(String tabTabGroupId, String bottomFrameUrl)
  {
    return FramesetUtil.getTabTabGroupIdUrl(tabTabGroupId, bottomFrameUrl);
  }

  /**
   * Rebuilds a fully formed URL from the host, path and query of the given URL.
   * The protocol and port of the result are those of the current request or
   * configuration; the makeSecure flag is not used.
   *
   * @param fullUrl
   * @param makeSecure
   * @return String   A full url.
   * @throws MalformedURLException
   *
   * @see calculateFullUrl(String, boolean, String)
   *
   */
  public static String convertFullUrl(String fullUrl, boolean makeSecure)
          throws MalformedURLException
  {
    URL url = new URL(fullUrl);

    // Only host and path are kept; the protocol and port come from the current request or
    // configuration.
    String result = UrlUtil.calculateFullUrl(url.getHost(), makeSecure, url.getPath());
    // appendQueryParamStringToUrl has handling to accommodate url.getQuery() being null
    return UrlUtil.appendQueryParamStringToUrl(result, url.getQuery());
  }

  /**
   * This forms a relative URL path from the <code>fromPath</code> to the <code>toPath</code>.
   * Each element of <code>fromPath</code> after the common part adds a "../".
   * If <code>fromPath</code> is "a/b/c" and <code>toPath</code> is "a/e.html",
   * the resulting relative path would be "../../e.html".
   *
   * @param fromPath A URL path.
   * @param toPath A URL path (example format: "/a/e.html").
   * @return The relative URL path from <code>fromPath</code> to <code>toPath</code>.
   */
  public static String getRelativePath(String fromPath, String toPath)
  {
    /*
     * In order to always use the "/" sign as the seperation sign, it is only
     * used in this class.
     */
    final String fileSep = "/";

    /*
     * The UNIX path is used no matter in which OS is being working. All
     * subpaths are seperated into String tokens by "/", which is valid for all
     * kinds of OSs.
     */
    String[] fromSplit = fromPath.split("/");
    // A leading slash gives an empty first element, so both paths must begin alike for the common
    // part to match.
    String[] toSplit = toPath.split("/");

    // Find common path.
    int common = 0;

    while (common < fromSplit.length && common < toSplit.length
        && fromSplit[common].equals(toSplit[common]))
    {
      ++common;
    }

    StringBuilder result = new StringBuilder();

    // Add the extra "../" to return to the commom path.
    for (int i = common; i < fromSplit.length; i++)
    {
      result.append("..").append(fileSep);
    }

    // Add in the relative path to the "to" path.
    for (int i = common; i < toSplit.length; i++)
    {
      // The first target element is appended without a separator because the "../" steps already
      // end in a slash.
      if (i == common)
      {
        result.append(toSplit[i]);
      }
      else if(result.length()>0)
      {
          result.append(fileSep).append(toSplit[i]);
      }
      else
      {
          result.append(toSplit[i]);
      }
    }

    return result.toString();
  }

  /**
   * Checks if the URL is a local URL.  This is typically called after processing a URL param to ensure that the url was set to correct host.
   * If the URL passed in is not local then an <code>BbSecurityException</code> will be thrown.
   *
   * @param host String
   * @param url String
   *
   * @throws BbSecurityException
   */
  public static void checkIsLocal(String host, String url) throws BbSecurityException
  {
    checkIsLocal(host, url, ""); // no param name info
  }

  /**
   * Checks if the URL is a local URL.  This is typically called after processing a URL param to ensure that the url was set to correct host.
   * If the URL passed in is not local then an <code>BbSecurityException</code> will be thrown.
   *
   * @param host String expected host
   * @param url String
   * @param urlParam String parameter name from URL
   *
   * @throws BbSecurityException
   */
  public static void checkIsLocal(String host, String url, String urlParam) throws BbSecurityException
  {
    if ( !isLocal(host, url) )
    {
      // fired event
      SecurityEventManager mgr = SecurityEventManager.Factory.getInstance();
      SecurityEvent ev = new SecurityEvent ( SecurityEventCode.InvalidUrlRedirect, "exception" );
      // The failing URL is reported under the given parameter name before the exception is thrown.
      ev.setRequestParameter( urlParam, url );
      mgr.fireEvent( ev );

      throw new BbSecurityException();
    }
  }

  /**
   * Checks if the URL is local.;
   *
   * @param host String host
   * @param url String url to check
   * @return boolean
   */
  public static boolean isLocal(String host, String url)
  {
    if (StringUtil.notEmpty(url))
    {
      try
      {
        //A url with a host is local only if it names the given host and
        //one of the frontend or appserver ports.

        // Spaces are escaped so java.net.URI accepts the string
        URI uri = new URI(StringUtil.replace(url, " ", "%20"));

        String scheme = uri.getScheme();
        // A null or empty scheme passes this check, so relative and scheme-relative URLs go on to
        // the host test.
        if (StringUtil.notEmpty(scheme)
            && !scheme.equalsIgnoreCase(HTTP_PROTOCOL)
            && !scheme.equalsIgnoreCase(HTTPS_PROTOCOL))
        {
          return false; //no URI is allowed for other protocols other than http/https
        }

        String uriHost = uri.getHost();
        if (StringUtil.notEmpty(uriHost))
        {//there is a host specified in the ref uri
          int uriPort = getPortNumber(uri);
          // Every one of the four configured ports is accepted whatever the scheme, so an http URL
          // on the https frontend port is still local; an unset appserver port throws
          // IllegalStateException here.
          List<Integer> allowedPorts = Arrays.asList(getFrontendPortNumber(HTTP_PROTOCOL),
                                                     getFrontendPortNumber(HTTPS_PROTOCOL),
                                                     getAppserverPortNumber(HTTP_PROTOCOL),
                                                     getAppserverPortNumber(HTTPS_PROTOCOL));
          return (uriHost.equalsIgnoreCase(host)
                  && allowedPorts.contains(uriPort));
        }
        else
        {
          // A host-less URI that still begins with three or more slashes can be treated by a
          // browser as a host-relative reference to another host, so it counts as not local.
          if (INVALID_SLASHES_PATTERN.matcher(url).find() )
          {//can be used as a relative URI to redirect outsite
            return false;
          }

          return true; // No host, so this cannot be a redirect to another host
        }

      }
      catch (URISyntaxException e)
      {
        LogServiceFactory.getInstance().logDebug("Unexpected error", e);
        return false;
      }
    }
    else
    {
      // An empty or null URL is treated as local.
      return true;
    }
  }

  /**
   * Determines the proper port number for a given URI object. If there is a
   * port specified on the URI then that is the number returned, otherwise the
   * default port number for the uri's scheme. If there's no scheme, http is assumed.
   *
   * @param uri
   * @return the port number
   */
  protected static int getPortNumber(URI uri)
  {
    int uriPort = uri.getPort();
    if (uriPort != -1)
    {
      return uriPort;
    }

    // this could be null (e.g., //www.google.com/foo)
    String protocol = null == uri.getScheme() ? HTTP_PROTOCOL : uri.getScheme();
    return getDefaultPortNumber(protocol);
  }

  /**
   * Return a URL-safe query string by parsing an existing query string and
   * UTF-8 encoding each key-value pair.
   * @param queryString the existing query string to parse.
   */
  public static String getEncodedQueryParameter(String queryString)
  {
    // Parsing decodes and the rebuild re-encodes, so parameters without '=' are dropped and the
    // order may change.
    return getQueryString(getParameterMapping(queryString));
  }

  public static String getEncodedUri(String uri)
  {
    // The path before '?' is encoded keeping its slashes; a URI without '?' is encoded whole,
    // slashes included.
    if (uri.contains("?"))
    {
      StringBuilder sb = new StringBuilder();
      sb.append(encodePathSafeUrl(getRequestString(uri))).append("?");
      sb.append(getEncodedQueryParameter(getQueryString(uri)));
      return sb.toString();
    }
    return encodeUrl(uri);
  }

/**
 * Returns true is the uri path contains relative path elements like '..'.
 *
 * The uriPath param must be a decoded URI path. This uses string tokenization
 * on the character '/' and iterates over the tokens looking for a distinct
 * path element '..' and if found return True else False.
 *
 * @param uriPath , this must be decoded uri path
 * @return boolean
 */
 public static boolean isPathRelative(String uriPath)
 {
   if (StringUtil.isEmpty(uriPath))
   {
     return false;
   }
   try
   {
    // Empty segments are skipped, so "a//../b" is found relative, while "..." or "a..b" are not.
    StringTokenizer tkn = new StringTokenizer(uriPath,String.valueOf('/'));
    while (tkn.hasMoreTokens())
    {
      String path = tkn.nextToken();
      if (path.equals(".." ))
      {
        return true;
      }
    }
   }
   catch (Exception e)
   {
    String msg = String.format("Failure parsing path [%s]", uriPath);
    LogServiceFactory.getInstance().logError(msg, e);
   }
   return false;
 }


  /**
   * Return the given uri with the given parameters set UTF-8
   * encoded. A relative URI may also be passed in.
   *
   * @param uri Entire uri with existing query params
   * @param params variable length string parameters
   *
   * @return String uri with the given parameters encoded.
   */
  public static String getUriWithEncodedParameters( String uri, String ... params )
  {
    String result = uri;
    String paramValue = "";
    for( String param : params )
    {
      // Each parameter keeps only its last value, is removed from the URI, and is added again
      // encoded; an empty value leaves it removed.
      paramValue = getRequestParameter( result, param );
      result    = removeParametersFromUrl( result, param );
      result    = addParameterToUrl( result, param, paramValue, true );
    }
    return result;
  }

  /**
   * Method to extract host from the input url
   * @param url
   * @return host for the passed in {url}
   * @throws URISyntaxException
   */
  public static String extractHostFromUrl(String url) throws URISyntaxException
  {
    return new URI(url).getHost();
  }
}
