package blackboard.util;

import blackboard.platform.security.ValidationUtility;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * This utility class manages the parsing and caching of style sheet documents.
 * The parsed results are cached in
 * two forms - one CSS text map that maps simple selectors to its style
 * properties as text, and another which is a hash map consisting of a hash map
 * of property name-value pairs. The latter is useful when fast access to
 * property values is needed.
 * 
 */
public class CssUtil
{
  //
  // Public static methods
  //

  /**
   * Parses a CSS file and returns a map (key value pairs) of selectors and
   * property values. <br>
   * Note: this method only returns styles of simple selectors (single
   * occurrance, format: #selectorname {...}
   * 
   * @param filePath
   *          the full path path to the theme style sheet
   * @return a map of name value pairs representing the class/id selectors and
   *         their properties.
   * @exception Exception
   *              <ul>
   *              <li>thrown if the CSS file specified is not on the system
   *              <li>may also be thrown during parsing due to invalid format
   *              in the CSS file
   *              </ul>
   */
  public static Map<String, String> parseCSS(String filePath)
    throws Exception
  {
    File file = new File(filePath);

    if (false == file.exists())
    {
      throw new Exception("css file does not exist: " + filePath);
    }

    // Process the CSS file and cache the results in memory.
    // Check if the file was recently modified and only process the CSS for that
    // file if it has been recently modified.
    long lastModified = file.lastModified();
    // Null both when the path was never parsed and when the soft value was garbage collected.
    Map<String, String> cssTextMap = safeGetMapCache(filePath);
    Long ts = _cssTimeStamps.getIfPresent(filePath);

    // A hit needs both the text map and a timestamp equal to the file's current modification time.
    // A cleared soft value or a changed file forces a full reparse.
    if (cssTextMap != null && ts != null && ts.longValue() == lastModified)
    {
      return cssTextMap;
    }

    // update the cache because the css file has been modified
    parseAndCacheCSS(filePath);
    // Re-read through the soft reference rather than returning a local copy; the value is null if
    // the collector cleared it right after the put.
    return safeGetMapCache(filePath);
  }

  /**
   * Parses a CSS file and returns a map (key value pairs) of selectors and
   * their style declarations. The style declarations are individual name value
   * pairs as a hash map. Note: this method only returns styles of simple
   * selectors (single occurrance, format: #selectorname {...}
   * 
   * @param filePath
   *          the full path path to the theme style sheet
   * @return a map of name value pairs representing the class/id selectors and
   *         their properties.
   * @exception Exception
   *              <ul>
   *              <li>thrown if the CSS file specified is not on the system
   *              <li>may also be thrown during parsing due to invalid format
   *              in the CSS file
   *              </ul>
   */
  public static Map<String, Map<String, String>> parseCSSStyleDeclarations(String filePath)
      throws Exception
  {
    File file = new File(filePath);

    if (false == file.exists())
    {
      throw new Exception("css file does not exist: " + filePath);
    }

    // Process the CSS file and cache the results in memory.
    // Check if the file was recently modified and only process the CSS for that
    // file if it has been recently modified.
    long lastModified = file.lastModified();
    Map<String, Map<String, String>> map = safeGetCSSStyleDeclarationMapCache(filePath);
    Long ts = _cssTimeStamps.getIfPresent(filePath);

    // A hit needs the declaration map and a stored timestamp equal to the file's modification
    // time; either one missing triggers a reparse of the whole file.
    if (null != map && ts != null && ts.longValue() == lastModified)
    {
      return map;
    }
    // update the cache because the css file has been modified
    parseAndCacheCSS(filePath);
    // May be null if the soft reference was cleared between the put and this read.
    return safeGetCSSStyleDeclarationMapCache(filePath);
  }

  //
  // Private data and static methods
  //

  /**
   * This is the legacy map where the key (selector name) maps to its style
   * property text as in the style sheet.
   * 
   * Using a Soft Reference for the Map as it will be garbage collected before
   * an OutOfMemoryError is thrown.
   */
  private static final Cache<String, SoftReference<Map<String, String>>> _cssTextMapCache = CacheBuilder
      .newBuilder()
      .softValues()
      .build();

  /**
   * This hash map where the key (selector name) maps to a another hash map
   * which contains its style attribute names and values as name-value pairs.
   * 
   * Using a Soft Reference for the Map as it will be garbage collected before
   * an OutOfMemoryError is thrown.
   */
  private static final Cache<String, SoftReference<Map<String, Map<String, String>>>> _cssStyleDeclarationMapCache = CacheBuilder
      .newBuilder()
      .softValues()
      .build();

  /**
   * This hash map where the key is the CSS file path and the value represents a
   * time stamp for the file when it was last parsed. This value along with the
   * timestamp on the CSS file is used to determine if the cache needs to be
   * updated.
   */
  private static final Cache<String, Long> _cssTimeStamps = CacheBuilder
      .newBuilder()
      .build();

  /**
   * Remove the file from the cache. Causes the next cssUtil request to parse
   * and cache the reparsed file.
   * 
   * @param filePath
   *          The combined folder and filename.
   */
  protected static void removeFileFromCache(String filePath)
  {
    // Each of the three caches is invalidated on its own, so a later parse rebuilds all of them
    // together.
    if (_cssTimeStamps.asMap().containsKey(filePath))
    {
      _cssTimeStamps.invalidate(filePath);
    }

    if (_cssTextMapCache.asMap().containsKey(filePath))
    {
      _cssTextMapCache.invalidate(filePath);
    }
    if (_cssStyleDeclarationMapCache.asMap().containsKey(filePath))
    {
      _cssStyleDeclarationMapCache.invalidate(filePath);
    }
  }

  /**
   * Parse the style sheet and cache the resulting style maps for fast access
   * later.
   */
  private static void parseAndCacheCSS(String filePath)
    throws Exception
  {
    File file = new File(filePath);
    if (false == file.exists())
    {
      throw new Exception("css file does not exist: " + filePath);
    }

    // Remember the modification time of the file being parsed
    long lastModified = file.lastModified();

    // Concurrency level 1 and load factor 0.9 keep the map small. It is concurrent because the map
    // is shared after caching and cacheCssPropertyValue can write into it later.
    Map<String, String> cssTextMap = new ConcurrentHashMap<String, String>(16, 0.9f, 1);
    Map<String, Map<String, String>> cssStyleDeclarationMap = new ConcurrentHashMap<String, Map<String, String>>(
        16,
        0.9f,
        1);

    InputStream stream = null;

    try
    {
      stream = new FileInputStream(file);
      CSSStyleSheet css = new CSSParser().parse(stream);
      CSSRuleList rules = css.getCssRules();

      for (int i = 0; i < rules.getLength(); ++i)
      {
        CSSRule rule = rules.item(i);

        if (rule.getType() == CSSRule.STYLE_RULE)
        {
          CSSStyleRule sr = (CSSStyleRule) rule;

          // The selector text is the name of the css id/class (this is the key
          // for the map). For example, the selector may be #iconCell. We are
          // only interested in simple selectors (i.e. no comma separated lists)
          // . If multiple values are found, we need to process each one
          // separately.
          StringTokenizer st = new StringTokenizer(sr.getSelectorText(), ",");

          while (st.hasMoreTokens())
          {
            String sel = st.nextToken().trim();
            CSSStyleDeclaration style = sr.getStyle();

            // When the same selector appears in several rules, its properties merge into one map,
            // and later rules override earlier ones per property.
            Map<String, String> propMap = cssStyleDeclarationMap.get(sel);

            if (null == propMap)
            {
              propMap = new HashMap<String, String>();
              cssStyleDeclarationMap.put(sel, propMap);
            }

            for (int ii = 0; ii < style.getLength(); ++ii)
            {
              String propertyName = style.item(ii).trim();
              String propertyValue = style.getPropertyValue(propertyName).trim();
              propMap.put(propertyName, propertyValue);
            }

            // If there is a selector such as .topHeadingColorBar
            // #courseMenuContainer { .. }, then we would still like to save
            // the values in the cssTextMap by using the #courseMenuContainer
            // as key.
            int idx = 0;
            // Only selectors that contain '#' go into the text map, keyed by everything after the
            // first '#'. For ".bar #menu", idx is 5 and the key is "menu". A later rule with the
            // same key replaces the text.
            if ((idx = sel.indexOf("#")) != -1)
            {
              String selectorName = sel.substring(idx + 1);
              cssTextMap.put(selectorName.trim(), sr.getStyle().getCssText().trim());
            }
          }
        }
      }
    }
    finally
    {
      if (null != stream)
      {
        stream.close();
      }
    }

    // Now update the cache of the parsed css file and timestamps.
    _cssStyleDeclarationMapCache.put(filePath, new SoftReference<Map<String, Map<String, String>>>(cssStyleDeclarationMap));
    _cssTextMapCache.put(filePath, new SoftReference<Map<String, String>>(cssTextMap));
    // The timestamp is written last, so a reader that sees the new time also finds the new maps,
    // unless they were cleared.
    _cssTimeStamps.put(filePath, lastModified);
  }

  /**
   * This is a co safe get of the cache to deal with the unlikely event that the
   * cache is garbage collected between calls to different caches. The check on
   * the modification date needs to be done every time. but they are pretty
   * quick.
   * 
   * @param filePath
   *          path to key into the cache
   * @return an instance of the cache. May indeed be null. This is ok.
   */
  private static Map<String, String> safeGetMapCache(String filePath)
  {
    SoftReference<Map<String, String>> softRef = _cssTextMapCache.getIfPresent(filePath);
    Map<String, String> cssTextMap = null != softRef ? softRef.get() : null;
    return cssTextMap;
  }

  /**
   * This is a co safe get of the cache to deal with the unlikely event that the
   * cache is garbage collected between calls to different caches. The check on
   * the modification date needs to be done every time. but they are pretty
   * quick.
   * 
   * @param filePath
   *          path to key into the cache
   * @return an instance of the cache. May indeed be null. This is ok.
   */
  private static Map<String, Map<String, String>> safeGetCSSStyleDeclarationMapCache(String filePath)
  {
    SoftReference<Map<String, Map<String, String>>> softRef = _cssStyleDeclarationMapCache.getIfPresent(filePath);
    return null != softRef ? softRef.get() : null;
  }

  /**
   * This method converts a color defined as "rgb(r,g,b)" or "rgba(r,g,b,a)" to
   * a hex "#rrggbb" value. Alpha or transparency is ignored.
   * 
   * For RGB values to be parsed/converted correctly, they should validate
   * against the folliwing regular expression:
   * ^rgba?\s*\(\s*[0-9]{1,3}\s*,\s*[0-9]{1,3}\s*,\s*[0-9]{1,3}\s*
   * ,?(\s*[0,1]\.?[0-9]{0,3}\s*)\)$
   * 
   * Method returns the unchanged color value if called with arguments like
   * "red", "green" or "blue".
   * 
   * @param rgb
   * @exception NumberFormatException
   *              is thrown if the rgb value is not well formed. ex. rgb string
   *              contains alpha characters and non-numerics rather than digits,
   *              decimal separators and white space.
   * @return a String representation of a css hex value like "#ffffff" or the
   *         same unchanged value being passed in if it is not formatted as an
   *         rgb or rgba value.
   */
  public static String parseRGB2Hex(String rgb)
  {
    // calcuate the start and end of the rgb value in the string
    // leftBracket represents '(' and rightBracket represents ')' ASCII codes
    int start = rgb.indexOf(40);
    // Takes the first ')' found. A string with no brackets at all comes back unchanged.
    int end = rgb.indexOf(41);

    if (start == -1 || end == -1)
    {
      // doesn't seem to be a rgb style color string
      return rgb;
    }

    // extract the rgb value found between the leftBracket and rightBracket
    String strRGB = rgb.substring(start + 1, end).trim();

    boolean hasPercentage = false;

    if (strRGB.indexOf('%') != -1)
    {
      // The '%' signs become spaces, which the trim on each component removes later.
      strRGB = strRGB.replace('%', ' ');
      hasPercentage = true;
    }

    // split the rgb values
    String vals[] = strRGB.split(",");

    // construct the new string
    StringBuilder hexVal = new StringBuilder("#");

    // check the rgb data
    for (int i = 0; i < 3; i++)
    {
      // first, extract the rgb data
      int intValue = 0;
      // Fewer than three components throw ArrayIndexOutOfBoundsException. Components after the
      // third, such as alpha, are ignored.
      String number = vals[i].trim();

      if (hasPercentage)
      {
        // if the rgb data has the % character
        // calculate the relevant rgb value
        float value = Float.parseFloat(number);

        if (value > 100F)
        {
          value = 100F;
        }

        // Percent scales to 0..255 with rounding, so 50% gives 127.5 + 0.5, truncated to 128,
        // which is hex 80.
        intValue = (int) ((value * 255 / 100) + 0.5F);
      }
      else
      {
        intValue = Integer.parseInt(number);

        // Values are capped at 255 only. A negative value would produce odd hex digits.
        if (intValue > 255)
        {
          intValue = 255;
        }
      }

      // build the string value
      String strValue = "0" + Integer.toHexString(intValue);

      // only add the last two hex values
      strValue = strValue.substring(strValue.length() - 2);
      hexVal.append(strValue);
    }

    return hexVal.toString();
  }

  /**
   * This method normalizes hex colors to have a hash sign at the beggining.
   * 
   * @param hexString
   * @return
   */
  public static String normalizeHexColor(String hexString)
  {
    String result = hexString;

    if (null != result)
    {
      result = result.trim();
      // Since the pattern contains no '#', a string that already has one never matches, and it is
      // returned trimmed but otherwise unchanged.
      if (hexPattern.matcher(result).matches() && !result.startsWith("#"))
      {
        result = "#" + result;
      }
    }

    return result;
  }

  /**
   * Accepts 3 to 6 hex digits, so 4- and 5-digit strings also get a '#' prepended.
   */
  private static final Pattern hexPattern = Pattern.compile("[0-9a-fA-F]{3,6}");

  /**
   * Regular expression template used to find CSS property values, accounting
   * for situations where several spaces might occur between the property name
   * and property value.
   */
  private static final String PROPERTY_PATTERN_TEMPLATE = "(^|;|\\{)\\s*%s\\s*:([^;]*)(;|$)";

  /**
   * Returns a regular expression Pattern object that can be used to find the
   * value associated with the specrified property name in a CSS string.
   * 
   * @param prop
   *          the property such as 'border-right-style'
   * @return a reg expression pattern
   */
  public static Pattern getCssPropertyPattern(String prop)
  {
    // The property name is inserted into the pattern without quoting, so regex metacharacters in
    // it take effect. Group 2 captures the value up to the next ';' or the end of the string.
    return Pattern.compile(String.format(PROPERTY_PATTERN_TEMPLATE, prop), Pattern.CASE_INSENSITIVE);
  }

  /**
   * This method extracts the last occurrence of a property value from a CSS
   * string based on the specified property. Property values may be enclosed by
   * ' and/or " (but not both) in the CSS file.
   * 
   * @param style
   *          a single selector style string that contains CSS name value
   *          property pairs.
   * @param prop
   *          the property such as 'border-right-style'
   * @return the property value (if found) or the empty string, never a null
   *         pointer.
   */
  public static String getCssPropertyValueFromString(String style, String prop)
  {
    Pattern regex = getCssPropertyPattern(prop);
    return getCssPropertyValueFromString(style, regex);
  }

  /**
   * This method extracts the last occurrence of a property value from a CSS
   * string based on the specified property. Property values may be enclosed by
   * ' and/or " (but not both) in the CSS file.
   * 
   * @param style
   *          a single selector style string
   * @param regex
   *          the regular expression matcher object used to find the property
   *          value
   * @return the property value (if found) or the empty string, never a null
   *         pointer.
   */
  public static String getCssPropertyValueFromString(String style, Pattern regex)
  {
    // Find the last occurrence of the property.
    String val = "";
    Matcher m = regex.matcher(style);
    while (m.find())
    {
      // The loop keeps overwriting, so the last declaration of the property wins, matching CSS
      // cascade order inside one style string.
      if (m.groupCount() > 2)
      {
        val = m.group(2);
      }
    }
    return val.trim();
  }

  /**
   * This method adds the specified cssPropertyValue (or any string really) to a
   * FLAT NamePropertyValue map similar to the one returned by the parseCSS
   * method. This is useful for 3rd party components that do not have their own
   * managed cache of parsed css property values; for example, behaviors, icons,
   * colors, etc in themes that are present in the style sheet can be supplied
   * by extensions. Themes have full control over how teams and tool pages
   * appear and thus some of the meta information about the look and feel of the
   * theme have to come from extensions.
   * 
   * This method add the entry to the cache ONLY IF the specified filePath has
   * been parsed and cached already. (i.e. there is a cssTextMap cache for the
   * filePath.
   * 
   * @param filePath
   *          the file path provided to the parseCSS method used as a key to the
   *          hash map used to cache the css text as name value property pairs.
   * @param cacheName
   *          the name of the property to which this property value is assigned.
   * @param propertyValue
   *          the value of the property
   * @return true if the propertyValue could be added, false otherwise.
   */
  public static boolean cacheCssPropertyValue(String filePath, String cacheName, String propertyValue)
  {
    boolean ret = false;
    // Writes go straight into the cached map, so they are lost when the file is reparsed or the
    // soft value is cleared.
    Map<String, String> cssTextMap = safeGetMapCache(filePath);
    if (null != cssTextMap)
    {
      cssTextMap.put(cacheName, propertyValue);
      ret = true;
    }
    return ret;
  }

  /**
   * This method adds the specified cssPropertyValue (or any string really) to a
   * FLAT NamePropertyValue map similar to the one returned by the parseCSS
   * method. This is useful for 3rd party components that do not have their own
   * managed cache of parsed css property values; for example, behaviors, icons,
   * colors, etc in themes that are present in the style sheet can be supplied
   * by extensions. Themes have full control over how teams and tool pages
   * appear and thus some of the meta information about the look and feel of the
   * theme have to come from extensions.
   * 
   * This method add the entry to the cache ONLY IF the specified filePath has
   * been parsed and cached already. (i.e. there is a cssTextMap cache for the
   * filePath.
   * 
   * @param filePath
   *          the file path provided to the parseCSS method used as a key to the
   *          hash map used to cache the css text as name value property pairs.
   * @param selectorName
   *          the name of the selector (without the #) such as classname,
   *          backgroundColor, etc
   * @param propertyName
   *          the name of the style property belonging to the selector such as
   *          'color' or 'background-color','padding' etc.
   * @param propertyValue
   *          the value of the property
   * @return true if the propertyValue could be added, false otherwise.
   */
  public static boolean cacheCssPropertyValue(String filePath, String selectorName, String propertyName, String propertyValue)
  {
    return cacheCssPropertyValue(filePath, getCssMapPropertyCacheName(selectorName, propertyName), propertyValue);
  }

  /**
   * Returns the concatenated string 'selectorName' + '{' + 'propertyName'
   * 
   * @param selectorName
   * @param propertyName
   * @return
   */
  public static String getCssMapPropertyCacheName(String selectorName, String propertyName)
  {
    // For example, "menu" and "color" give the key "menu{color".
    StringBuilder sb = new StringBuilder(selectorName);
    sb.append("{");
    sb.append(propertyName);
    return sb.toString();
  }

  //
  // Injection methods
  //

  /**
   * This method adjusts the relative path specified in a CSS file using the
   * base bath URI, so that it resolves to the correct location in the file
   * system for any tool or team page displaying the theme. Injection consists
   * of these two steps:<br>
   * <ol>
   * <li>First resolve the relative url (using the &quot;/webapp/themes/theme
   * Id/&quot; as the base and</li>
   * <li>Invoke CDN service to inject a proper CDN URL in the css selector
   * value</li>
   * </ol>
   * For example, this CSS may be present in the top nav bar css file: <br>
   * <p>
   * <code>#servicesContainer {<br>
   * background: url("../reset_fonts/images/icon_services.png") no-repeat scroll
   * 0 center;
   * </p>
   * <p>
   * padding-left: 21px;<br>
   * }<br>
   * </code>
   * <p>
   * Here the relative path is ../reset_fonts/images/icon_services.png. It needs
   * to be prepended with "/webapp/themes/<themeId>/" to get us to the physical
   * location <br>
   * /webapp/themes/themeId/../reset_fonts/images/icon_services.png =>
   * /webapp/themes/reset_fonts/images/icon_services.png. <br>
   * Note that not only we have to remove the "../" to make it resolve to the
   * correct path, but we must also add the /webapp/... prefix. Relying on
   * res:// schemes like this
   * res://bb-ng-adaptiveui-3.theme-res/webapp/themes/reset_fonts/images/icon_Searc
   * h Catalog.png" is ONLY supported on platforms that intercept the URL and
   * translate into /webapp/...
   * 
   * <br>
   * Adjusting the URL like this will let us inject the CDN urls as well without
   * having use a special scheme e.g. res://<resourcebundleid>/... or
   * direct/extension bundle id/.... This makes things predictable.
   * 
   * 
   * @param basePath
   *          the base path of the theme, e.g. /webapp/themes/themeId
   * @param cssSelectorMap
   *          is a map of key/values pairs with the following structure: <br>
   *          <ul>
   *          <li>key – css selector name</li>
   *          <li>Value – css selector value. This is a reference to the
   *          complete css declaration tabs are converted to spaces; multiple
   *          declarations of the same class/id will be concatenated and
   *          separated by a space.</li>
   *          </ul>
   * @throws IllegalArgumentException
   *           is thrown if any of the arguments are null/empty.
   */
  public static void updateRelativeUrlsInCss(String basePath, Map<String, String> cssSelectorMap)
      throws IllegalArgumentException
  {
    //
    // Validate the arguments
    //

    Preconditions.checkArgument(StringUtil.notEmpty(basePath));
    // Both checks throw IllegalArgumentException with no message.
    Preconditions.checkArgument(null != cssSelectorMap && !cssSelectorMap.isEmpty());

    // ensure basePath is I/O path islike /webapp/themes/themeId - make sure
    // it ends with a slash
    basePath = basePath + (basePath.endsWith("/") ? "" : "/");

    URI basePathURI = null;
    try
    {
      basePathURI = new URI(basePath);
    }
    catch (URISyntaxException e)
    {
      throw new IllegalArgumentException("Error creating URI object with the given basePath argument: " + basePath, e);
    }

    for (Map.Entry<String, String> selectorKeyValue : cssSelectorMap.entrySet())
    {
      String selectorValue = selectorKeyValue.getValue();

      Matcher matcher = URL_DECLARATION_PATTERN.matcher(selectorValue);

      // copy selectorValue to result buffer and replace the oldUrlValue
      // with the themeRelativeUrlValue
      StringBuffer sb = new StringBuffer();

      // just call find casue we are still on the starting CSS Selector Rule
      // definition.
      while (matcher.find())
      {
        String oldUrlValue = matcher.group(2);
        // URLs that have a scheme or a host, such as data URIs, are written as they were; a relative
        // URL keeps its own query and fragment after the resolved path.
        URI themeRelativeUrlValue = basePathURI.resolve(oldUrlValue.replace(" ", "%20"));
        String newUrlValue = themeRelativeUrlValue.isAbsolute() || null != themeRelativeUrlValue.getAuthority() ? oldUrlValue
            : themeRelativeUrlValue.getPath() + oldUrlValue.replaceFirst("^[^?#]*", "");

        // match 1 captures the quote character that preceeds the URL,
        // check its use against the regex pattern we created. Same as using
        // "(['\"]?+)(" + oldUrlValue + ")\\1"
        matcher.appendReplacement(sb, "url($1" + newUrlValue + "$1)");
      }

      matcher.appendTail(sb);

      selectorValue = sb.toString();

      // now ask the CDN service to rewrite the url
      cssSelectorMap.put(selectorKeyValue.getKey(), CdnUtil.getCdnURL(selectorValue));
    }

  }

  /**
   * This method assumes a declaration like
   * 
   * <pre>
   * #oldFlatFrameD2LColorBar { background:#abcdef 4px solid; }
   * </pre>
   * 
   * and extracts its raw 3 or 6 digit Hex color that may exist if the selector
   * values have background, const or other visual properties.
   *  
   */
  public static String getRawColorHex(String cssColorDefinition)
  {
    // Only a value with a space is split. A single token such as "#abc" is returned as it is.
    if (StringUtil.notEmpty(cssColorDefinition) && cssColorDefinition.indexOf(' ') >= 0)
    {
      // at this point, we expect that the color value may be a 3 or 6 digit
      // hex. Now, strip it from the first token if it exists. Ignore all
      // other indicators; i.e. mappings such as rgb(1,2,3), transparent,
      // #ff00f etc.
      String rawColor = cssColorDefinition.substring(0, cssColorDefinition.indexOf(' '));
      if (ValidationUtility.isValidColor(rawColor))
      {
        return rawColor;
      }
    }
    return cssColorDefinition;
  }

  /** Matches quoted and unquoted URL values, allowing white space inside the parentheses */
  private static final Pattern URL_DECLARATION_PATTERN = Pattern.compile("url\\(\\s*(['\"]?+)(.*?)\\1\\s*\\)");

}
