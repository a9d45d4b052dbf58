package blackboard.util;

import blackboard.platform.cloud.CloudManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.servlet.JspResourceIncludeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility to abstract some common CDN operations
 */
public class CdnUtil
{
  protected CdnUtil()
  {
  }

  public static String getCdnURL(String url)
  {
    return getCdnURL(url, null);
  }

  /**
   * Transform a URI into a CDN url
   *
   * @param urlStr
   *    URL in the form of "/images/sampleImage.png"
   * @return If the cloud is enabled, a non-null URL starting with the CDN root. Otherwise, the original URL will be returned as-is.
   */
  public static String getCdnURL(String urlStr, BbLocale locale)
  {
    // This path is always rewritten, even with the cloud disabled, to a bb_recorder folder named
    // after the major.minor version of the vtbe-tinymce plugin. For example, plugin 3.4.x gives
    // "<cdn root>/bb_recorder/3.4/html/ytAuth.html".
    if (YT_AUTH_HTML.equals(urlStr))
    {
      Version vtbeFullVersion = PlugInManagerFactory.getInstance().getPlugIn("bb", "vtbe-tinymce").getVersion();
      String majorMinorVersion = vtbeFullVersion.getMajor() + "." + vtbeFullVersion.getMinor();
      urlStr = getAppServerCdnURL() + "/bb_recorder/" + majorMinorVersion + urlStr;
    }
    else if(CloudManager.Factory.getInstance().isCloudEnabled())
    {
      // Only reached with the cloud enabled; otherwise any other URL is returned unchanged.
      urlStr = getValidCdnURL(urlStr, locale);
    }
    return urlStr;
  }

  /**
   * Check is the passed in URL is a root content path
   *
   * @param urlStr
   *    URL in the form of "/images/sampleImage.png"
   * @return If it is, return the CDN appended url, otherwise return the original URL
   */
  private static String getValidCdnURL(String urlStr, BbLocale locale)
  {
    if(StringUtil.notEmpty(urlStr))
    {
      Matcher matcher = CDN_CONTENT_FOLDER_PATTERN.matcher(urlStr);
      // find() lets the configured regex match anywhere in the path; it does not have to match the
      // whole string.
      if (matcher.find())
      {
        // Localize before prefixing. The direction rewrite replaces every "images" in the string,
        // so applying it to the full URL would also alter the CDN root if it contained that word.
        urlStr = getLocalizedImagePath(urlStr, locale);
        // Result is "<cdn root>/<build version><path>", for example "<cdn
        // root>/<version>/images/foo.gif".
        urlStr = getAppServerCdnURL() + "/" + CdnUtil.getBuildVersion() + urlStr;
      }
    }
    return urlStr;
  }

  /**
   * Gets the relative url from a cdn url
   *
   * @param urlStr
   *    URL in the form of "https://cdn.example.com/123333333333/image.png"
   * @return "/images/image.png"
   */
  public static String getRelativeURLFromCdnURL(String urlStr)
  {
    // A leading '/' means the URL is already relative and is returned unchanged. An empty string
    // fails at charAt(0), and null fails here too. Every occurrence of the root plus version
    // prefix is removed.
    if('/' != urlStr.charAt(0))
    {
      urlStr = urlStr.replace(getAppServerCdnURL() + "/" + CdnUtil.getBuildVersion(), "");
    }
    return urlStr;
  }

  /**
   * Examine a map for keys whose value contains a relative URL format,
   * prefix that with the CDN URI, and add it to a new map
   *
   * @param initialMap
   *    A map of paths (Ex: /javascript/)
   * @param isJavaScript
   *    If True, manually add the cdn.js value
   * @return A map containing all keys from the previous map with a CDN value if it exists.
   */
  public static Map<String, String> alterMapWithCdnValues(Map<String, String> initialMap, boolean isJavaScript)
  {
    Map<String, String> alteredMap = new LinkedHashMap<String, String>();
    final String CDN_JS_PATH = "/javascript/cdn.js";

    if(isJavaScript)
    {
      // cdn.js is inserted first. If initialMap also holds this key, the loop overwrites its value
      // but LinkedHashMap keeps it in first position.
      alteredMap.put(CDN_JS_PATH, getCdnURL(CDN_JS_PATH));
    }

    for(Map.Entry<String, String> entry : initialMap.entrySet())
    {
      // Keys are copied unchanged and in iteration order; only the values go through getCdnURL.
      alteredMap.put(entry.getKey(), getCdnURL(initialMap.get(entry.getKey())));
    }

    return alteredMap;
  }

  public static String getAppserverCdnContentFolderRegex()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty(CDN_FOLDER_REGEX_PROPERTY, "");
  }

  public static String getAppServerCdnURL()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty(APPSERVER_CDN_URL_KEY, "");
  }

  /**
   * Checks if the filename corresponds to an RTL image.
   *
   * @param url image url, eg /images/foo.gif
   */
  public static boolean isDirectionSensitive(String url)
  {
    try {
      // On a read failure the set stays unset, so the next call tries the file again.
      if(null == RTLIMAGES)
      {
        RTLIMAGES = Collections.unmodifiableSet(FileUtil.readEntriesFromFile("config/internal/images-rtl.txt", true));
      }
    } catch (IOException ioe) {
      LogServiceFactory.getInstance().logFatal("Filter initialization failed reading RTL images.", ioe);
    }

    return null != RTLIMAGES && RTLIMAGES.contains(url);
  }

  /**
   * Returns a determination of the localized image path required for the BbLocale of the
   * current request.
   *
   * @param  uri  The requested image path
   * @return      The localized image path of the request in format <code>/images[-direction]/foo.gif</code>
   */
  public static String getLocalizedImagePath(String uri)
  {
    return getLocalizedImagePath(uri, null);
  }

  public static String getLocalizedImagePath(String uri, BbLocale locale)
  {
    if(locale == null)
    {
      HttpServletRequest request = ContextManagerFactory.getInstance().getContext().getRequest();

      String strReferer = "";
      // The institution header logo never takes the referer into account when negotiating its
      // locale.
      if(!uri.contains(FOLDER_CONSOLE_LOGOS + "header_institution.png") && request != null)
      {
        strReferer = request.getHeader("REFERER");
      }
      locale = LocalizationUtil.negotiateLocale(strReferer);
    }

    if (CdnUtil.isDirectionSensitive(uri))
    {
      String direction = (locale.getIsLeftToRight()) ? "ltr" : "rtl";
      // Every "images" in the path is replaced, e.g. "/images/foo.gif" becomes
      // "/images-rtl/foo.gif".
      uri = uri.replace("images", "images-" + direction);
    }

    return uri;
  }

  public static List<String> modifyCssBlockWithCdnUrls(List<String> blocks)
  {
    List<String> returnBlocks = new ArrayList<>();
    if (CloudManager.Factory.getInstance().isCloudEnabled())
    {
      String block;
      Matcher matcher;

      for (int i = 0; i < blocks.size(); i++)
      {
        block = blocks.get(i);
        // ROOT_PATTERN expects a quote or '/' directly after "url(", so whitespace there is
        // removed first.
        block = block.replaceAll("url\\(\\s+", "url(");
        matcher = ROOT_PATTERN.matcher(block);

        // The matcher scans the block as it was before any replacement, so the loop runs once per
        // original match. Each pass rewrites the current match in place.
        StringBuffer rewritten = new StringBuffer();
        while (matcher.find())
        {
          StringBuilder sb = new StringBuilder();
          // Group 2 is the root folder and group 4 the rest of the path; group 1, the optional
          // quote, is kept out of the URL and re-added in front of it.
          String cdnUrl = CdnUtil.getCdnURL(matcher.group(2) + matcher.group(4));
          sb.append("url(");
          sb.append((null == matcher.group(1) ? "" : matcher.group(1)));
          sb.append(cdnUrl);
          matcher.appendReplacement(rewritten, Matcher.quoteReplacement(sb.toString()));
        }
        matcher.appendTail(rewritten);
        block = rewritten.toString();
        returnBlocks.add(block);
      }
    }

    // When the cloud is disabled or blocks is empty, the caller's own list is returned, not a
    // copy.
    return ((0 == returnBlocks.size()) ? blocks : returnBlocks);
  }

  public static String getBuildVersion()
  {
    return JspResourceIncludeUtil.getStaticResourceVersion();
  }

  /**
   * Compiled once when the class loads, so later changes to the property are not seen. This works
   * only because the property key below is a compile-time constant; a non-constant key would still
   * be null here.
   */
  private static final Pattern CDN_CONTENT_FOLDER_PATTERN = Pattern.compile(CdnUtil.getAppserverCdnContentFolderRegex());
  private static final String CDN_FOLDER_REGEX_PROPERTY = "bbconfig.appserver.cdn.content.folder.regex";
  private static final String APPSERVER_CDN_URL_KEY = "bbconfig.appserver.cdn.url";
  /**
   * Matches url( with an optional quote, a root folder from the list, then everything up to ')'.
   */
  private static final Pattern ROOT_PATTERN = Pattern.compile("url\\(([\\'\\\"])?(/(fonts|images|images-ltr|images-rtl|themes|ui))([^\\)]*)");
  private static final String FOLDER_CONSOLE_LOGOS = "/images/console/logos/";
  private static String YT_AUTH_HTML = "/html/ytAuth.html";
  private static Set<String> RTLIMAGES;
}
