package blackboard.util;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.XssFilter;
import blackboard.platform.security.XssFilterFactory;
import blackboard.platform.security.XssHtmlFilter;
import blackboard.platform.security.XssRequestFilterFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for guarding against Cross-Site Scripting (XSS) attacks<br />
 * <br />
 * Data posted from a form or URL request requires filtering before re-displaying via JSP tags.<br />
 * including includeJSP is defined as displaying.<br />
 * <br />
 * This utility handles both the overhead of filtering the data and determining whether to filter as per the configuration<br />
 * & user entitlement<br />
 * </p>
 * <b>Performing a filter:</b><br />
 * The filter & method used is entirely dependent on the needs of the developer, and what the expectations of the incoming data actually are. As a rule of thumb, the filter() method is <br />
 * the fastest, and will be executed most often. Filter should be used "as last as possible", as it changes a data value and that value will not match the value of the element as defined<br />
 * in the URL or the database. <br />
 * <br />
 * Escape should be used instead, and should be performed as the data is grabbed (so it can be filtered via filter():<br />
 * <code>
 * String lname = escape(getUnfilteredParameter(request, "blah"));<br />
 * String fname = escape(getUnfilteredParameter(request, "desc"));<br />
 * <br />
 * Person user = personLoader.loadByUserName(user.getUserName());<br />
 * // permit the data to exist either HTML formatted or not.<br />
 * user.setLastName(filterHtml(lname));<br />
 * // assume the person doesn't need HTML<br />
 * user.setFirstName(filter(fname));<br />
 * </code>
 *
 */
public class XSSUtil
{
  /**
   * Entity string permitting the bypassing of XSS filtering
   */
  public static final String XSS_ENTITLEMENT = "content.trustedcontent.MODIFY";

  /**
   * A primary key id must be an underscore, digits, an underscore, digits and nothing else, so
   * "_12_1" passes while "12_1" or "_12_1x" fail.
   */
  protected static final String VALID_PKID_REGEX = "^_\\d+_\\d+$";
  protected static final Pattern VALID_PKID_PATTERN = Pattern.compile(VALID_PKID_REGEX);

  /**
   * Each run of one or more parentheses is one match, so "a((b)" yields the tokens "((" and ")".
   */
  protected static final Pattern INVALID_FILE_NAME_CHARS = Pattern.compile("[\\(\\)]+");

  // list of non-printable characters often used to extend a http response header that the filter will look for to remove them from the response header
  protected static final Pattern INVALID_HEADER_CHARS = Pattern
      .compile("(%0d)|(\\R)|(\r)|(\\\\r)|(%0a)|(\n)|(\\\\n)", Pattern.CASE_INSENSITIVE);

  /**
   * The first character must be a letter in either case, because the pattern is case-insensitive;
   * a leading digit, underscore or dash fails.
   */
  private static final Pattern ELEMENT_ID_PATTERN = Pattern.compile("^[a-z][0-9A-Z_:\\.-]*$", Pattern.CASE_INSENSITIVE);

  /**
   * Retrieves a named request parameter from the request. <br>
   * <b>Do NOT use this method unless on IManagedFile subclasses </b><br>
   * If source data is directly from a querystring: <br>
   * <code> String something = getUnfilteredParameter(getHttpRequest(), "param");</code> <br>
   * If the source data is from a submitted form:
   * <code> String something = getUnfilteredParameter((MultipartRequest) getRequest(), "param");</code> <br>
   * <br>
   *
   *
   * @param request request the request to parse
   * @param name file item name to search for
   * @return first request item found; null if the named form item wasn't found
   */
  public static final String getUnfilteredParameter(HttpServletRequest request, String name)
  {
    // The request filter, not the servlet request, supplies the raw values, so filtering applied
    // elsewhere to the request is skipped here.
    String[] values = getUnfilteredParameterValues(request, name);

    // A missing parameter and an empty array both come back as null instead of throwing.
    if (null == values || values.length == 0)
    {
      return null;
    }

    return values[0];
  }

  /**
   * Retrieves an array of string values from the HttpServletRequest.<br>
   * <b>Do NOT use this method unless on IManagedFile subclasses </b><br>
   *
   * @param request request the request to parse
   * @param name file item name to search for
   * @return array list of all String values found as the form item; null if the named form item wasn't found.
   */
  public static final String[] getUnfilteredParameterValues(HttpServletRequest request, String name)
  {
    return XssRequestFilterFactory.getFilter().getUnfilteredParameterValues(request, name);
  }

  /**
   * Retrieves a named request parameter from the request. <br>
   * <b>Do NOT use this method unless on IManagedFile subclasses </b><br>
   *
   * @see #getUnfilteredParameter(HttpServletRequest, String)
   *
   * @param request the request of the file item
   * @param name the name of the file item
   * @return value the state of the request text parameter
   */
  public static final String getUnfilteredParameter(MultipartRequest request, String name)
  {
    return getUnfilteredParameter(request.getHttpRequest(), name);
  }

  /**
   * Retrieves an array of strings for a given named request parameter from MultipartRequest.<br>
   * <b>Do NOT use this method unless on IManagedFile subclasses </b><br>
   *
   * @see #getUnfilteredParameterValues(HttpServletRequest, String)
   *
   * @param request the request of the file item
   * @param name the name of the file item
   * @return all values for a given request parameter in String[] format.
   */
  public static final String[] getUnfilteredParameterValues(MultipartRequest request, String name)
  {
    return getUnfilteredParameterValues(request.getHttpRequest(), name);
  }

  /**
   * Validates a URL by parsing it as a URI.
   *
   * @param url the URL to validate
   * @param defaultURLOnFailure the URL to return should <i>url</i> be invalid or otherwise fail
   * @return the parsed URL on success, otherwise <i>defaultURLOnFailure</i>.
   */
  public static final String filterUrl(String url, String defaultURLOnFailure)
  {
    // Null or empty input is handed back unchanged, not replaced by the default.
    if (StringUtil.isEmpty(url))
    {
      return url;
    }

    try
    {
      // Parsing only checks the syntax; any well-formed URI, including an absolute one to another
      // host, passes through as it is.
      return new URI(url).toString();
    }
    catch (URISyntaxException x)
    {
      return defaultURLOnFailure;
    }
  }

  /**
   * @param input the input to filter if inappropriate user
   *
   * @return input if the user has permission otherwise filtered data.
   *
   * @see #filterHtml(String, boolean)
   */
  public static final String filter(String input)
  {
    return filter(input, false);
  }

  /**
   * @param input to filter
   *
   * @return the HTML-filtered data if the user does not have permission. Otherwise, <i>input</i>.
   *
   * @see #filterHtml(String, boolean)
   */
  public static final String filterHtml(String input)
  {
    return filterHtml(input, false);
  }

  /**
   * Replaces any file name 'invalid' characters with a '_' may have to look at implementing a return boolean if filename is altered
   * @param input
   * @return String for a file name with escaped characters
   */
  public static String replaceFileNameInvalidChars(String input)
  {
    Matcher matcher = INVALID_FILE_NAME_CHARS.matcher(input);

    StringBuilder result = new StringBuilder(input);

    // Each distinct token replaces every one of its occurrences in the builder, so a repeated
    // token later found again has nothing left to replace.
    while (matcher.find())
    {
      String token = matcher.group(0); //gets specific match
      StringUtil.replace(result, token, "_");
    }

    // The cleaned name is wrapped in a link tag and run through the filter; if the filter would
    // alter it, the name is not trusted as is and the escaped form of the original input is
    // returned instead.
    String temp = "<A href=\"" + result.toString() + "\">";
    if (temp.equals(XSSUtil.filter(temp)))
    {
      return result.toString();
    }
    return FileUtil.escapeFileName(input);
  }

  /**
   * Tests whether or not the user can ignore this filter and permit inclusion of potentially dangerous script. If the user has permission to do so then <i>input</i>
   * is returned. Otherwise the input goes through another filter to remove flagged characters.
   *
   * @param input The input to filter
   * @param allUsers to filter even if the current user can ignore filtering
   *
   * @return input: if the user can ignore filtering and <i>allUsers</i> is false. Otherwise a cleansed String
   */
  public static final String filter(String input, boolean allUsers)
  {
    // Trusted users skip filtering only when allUsers is false; passing true forces the filters
    // for everyone.
    if ((allUsers == false) && isTrusted())
    {
      return input;
    }

    String output = input;
    List<XssFilter> filters = XssFilterFactory.getFilters();

    // Filters run in the order the factory returns them, each one working on the previous one's
    // output.
    for (XssFilter filter : filters)
    {
      output = filter.sanitize(output);
    }

    return output;
  }

  /**
   * Tests whether or not the user can ignore this filter and permit inclusion of dangerous HTML. If the user has permission to do so then <i>input</i> is returned.
   * Otherwise the input goes through another filter to remove flagged garbage.
   *
   * @param input the data to filter
   * @param unsafeAllUsers force ignore the user permissions and treat as an untrusted user
   *
   * @return <i>input</i> if the user can ignore filtering. Otherwise a cleansed String
   */
  public static final String filterHtml(String input, boolean unsafeAllUsers)
  {
    if ((unsafeAllUsers == false) && isTrusted())
    {
      return input;
    }
    else
    {
      return filterHtmlUntrusted(input);
    }
  }

  /** <b>Immediately</b> applies the HTML filters, skipping any permission checking. Falls back to the plain filters if no HTML filters are registered.
   *
   * @param input the data to filter
   *
   * @return a cleansed String data.
   */
  public static final String filterHtmlUntrusted(String input)
  {
    String output = input;
    List<XssHtmlFilter> htmlFilters = XssFilterFactory.getHtmlFilters();
    // With no HTML filters registered, the plain filters are applied so untrusted input never goes
    // out unfiltered.
    if(htmlFilters.isEmpty())
    {
      List<XssFilter> filters = XssFilterFactory.getFilters();
      for (XssFilter filter : filters)
      {
        output = filter.sanitize(output);
      }
    }
    else
    {
      for (XssHtmlFilter filter : htmlFilters)
      {
        output = filter.sanitize(output);
      }
    }

    return output;
  }

  /**
   *  Utility method to scrub non-printable characters often used to extend a http response header
   *  - the output is the input without any characters or errors detected.
   *
   * @param string to filter
   *
   * @return a filtered response header String data
   *
   */
  public static String filterResponseHeader(String string)
  {
    // Null and empty strings are returned as they are, so callers may still get null back.
    if (string != null && !"".equals(string))
    {
      Matcher headerInputMatcher = INVALID_HEADER_CHARS.matcher(string);

      // replace the newline characters from the string (with nothing)
      return headerInputMatcher.replaceAll("");
    }
    else
    {
      return string;
    }
  }

  /**
   * Null-safe call to {@link TextFormat#escape}.
   *
   * @param input to escape 
   *
   * @return TextFormat.escape(input), or <i>input</i> if it is empty.
   */
  public static final String escape(String input)
  {
    /* early return */
    if (StringUtil.isEmpty(input))
    {
      return input;
    }
    return TextFormat.escape(input);
  }

  /**
   * Calls escape() with the permission check of the current user.
   *
   * @param input the data to escape 
   *
   * @return a cleansed String data.
   */
  public static final String escapeUntrusted(String input)
  {
    return escape(input, false);
  }

  /**
   * Translates the supplied string with an escaped character of the equivalent Unicode representation.
   *
   * @param input to escape
   * @param allUsers if <i>true</i>, do not perform the TrustedContent permission check
   *
   * @return TextFormat.escape(<i>input</i>), or <i>input</i> if it is empty, or if it does not contain greater/less than sign.
   */
  public static final String escape(String input, boolean allUsers)
  {
    // Escaping is skipped for trusted users (unless allUsers), for empty input, and for text with
    // neither '<' nor '>'; only text with a bracket gets escaped.
    if (((allUsers == false) && isTrusted()) || StringUtil.isEmpty(input) || ((input.contains(">") == false) && (input.contains("<") == false)))
    {
      return input;
    }

    return TextFormat.escape(input);
  }

  /**
   * Utilizes {@link #escape(String, boolean)} followed by {@link #filter(String, boolean)}. As such, the returned String will most likely be different from <i>input</i>.
   *
   * @see #escapeThenFilter(String, boolean)
   *
   * @param input string to escape and then filter
   *
   * @return String sanitized and untrusted
   */
  public static final String escapeThenFilterUntrusted(String input)
  {
    return escapeThenFilter(input, false);
  }

  /**
   * Utilizes {@link #escape(String, boolean)} followed by {@link #filter(String, boolean)}. As such, the returned String will most likely be different from <i>input</i>.
   *
   * @param input string to escape and then filter
   * @param allUsers to filter even if the current user can ignore filtering
   *
   * @return String sanitized
   */
  public static final String escapeThenFilter(String input, boolean allUsers)
  {
    // The same flag governs both steps, so a trusted caller with allUsers false gets the input
    // back untouched.
    return filter(escape(input, allUsers), allUsers);
  }

  /**
   * Utilizes {@link #getUnfilteredParameter(HttpServletRequest, String)} to get an RequestParameter and applies escapeThenFilter()
   * @see #escapeThenFilterUntrusted(String)
   * @see #escapeThenFilter(String, boolean)
   *
   * @param request the http request to pulling filtered data for
   * @param requestParameter the requested elemenet to pull &amp; filter
   *
   * @return String sanitized and untrusted
   */
  public static final String escapeThenFilterUntrusted(HttpServletRequest request, String requestParameter)
  {
    return escapeThenFilter(request, requestParameter, false);
  }

  /**
   * Utilizes {@link #getUnfilteredParameter(HttpServletRequest, String)} to get an RequestParameter and applies escapeThenFilter()
   * @see #escapeThenFilter(String, boolean)
   *
   * @param request the http request to pulling filtered data for
   * @param requestParameter the requested elemenet to pull &amp; filter
   * @param allUsers filter containing contents
   *
   * @return String sanitized
   */
  public static final String escapeThenFilter(HttpServletRequest request, String requestParameter, boolean allUsers)
  {
    String unfilteredInput = XSSUtil.getUnfilteredParameter(request, requestParameter);
    return escapeThenFilter(unfilteredInput, allUsers);
  }

  /**
   *
   * The behavior of this method is different from that of <code>filter(String)</code> in that the URL relative to the current host is sanitized regardless of whether
   * <code>trustedcontent</code> is specified for the user.
   *
   * @param input the URL to filter
   * @return - a Sanitized URL
   * @see #filter(String)
   * @see #filterHtml(String)
   * @see #filter(String)
   */
  public static String filterURL(String input)
  {
    ConfigurationService confService = ConfigurationServiceFactory.getInstance();
    // The mode comes from configuration and defaults to "relative"; any value other than all,
    // relative or list returns the URL unfiltered.
    String urlFilterMode = confService.getBbProperty("bbconfig.url.filter.mode", "relative");

    String output = "";
    if ("all".equals(urlFilterMode))
    {
      // In "all" mode the filters are forced even for trusted users.
      output = filter(input, true);
      return output;
    }
    else if ("relative".equals(urlFilterMode))
    {
      return filterRelativeURLs(input);
    }
    else if ("list".equals(urlFilterMode))
    {
      String allowList = confService.getBbProperty("bbconfig.url.filter.allow", "");

      if (StringUtil.isEmpty(allowList))
      {
        // no list to check - default to relative
        return filterRelativeURLs(input);
      }
      else
      {
        String tmp = null;

        // The allow list is a '|'-separated list of whole URLs; a match must equal the input
        // ignoring case, prefixes do not count.
        StringTokenizer st = new StringTokenizer(allowList, "|");
        while (st.hasMoreTokens())
        {
          tmp = st.nextToken();

          if (tmp.equalsIgnoreCase(input))
          {
            return input;
          }
        }
      }

      return filterRelativeURLs(input);
    }
    // by default do nothing
    return input;
  }

  /**
   * check Ally Utility to see if this is the Ally LTI URL before filtering
   *
   */
  public static String filterURLAccountingForAlly(String input)
  {
    if (AllyUtilCore.isAllyToolAvailableForCurrentCourseUser())
    {
      // Only an exact case-insensitive match with the Ally base URL bypasses filtering; a longer
      // URL on the same host is still filtered.
      String allyBaseUrl = AllyUtilCore.getAllyServerBaseUrlFromLtiUrl();

      if (allyBaseUrl != null && allyBaseUrl.equalsIgnoreCase(input))
      {
        // If it is the Ally LTI URL then do not filter it
        return input;
      }
    }

    // If it is anything other than the ally base url then proceed as normal
    return filterURL(input);
  }

  /**
   * Validates that any paramenter named <i>name</i> conforms to the pkId pattern.
   *
   * @param name the name or key of the parameter value
   * @param value the value of the parameter to test
   *
   * @throws BbSecurityException If the regex pattern is not met
   */
  public static void validatePkIdParameter(String name, String value) throws BbSecurityException
  {
    // An empty name or value is accepted without checking, so an absent parameter never throws.
    if (StringUtil.notEmpty(name) && StringUtil.notEmpty(value))
    {
      Matcher idMatcher = VALID_PKID_PATTERN.matcher(value);
      if (!idMatcher.matches())
      {
        // The exception message stays generic while the log line carries the name, value and
        // expected pattern.
        BbSecurityException bse = new BbSecurityException("Unable to process the request due to an error.");

        LogServiceFactory.getInstance().logError("[SECURITY] PkId Validation Failed: " + "Parameter name: " + name + ", parameter value: " + value + ". PkIds *must* match regex: " + VALID_PKID_REGEX,
                        bse);
        throw bse;
      }
    }
  }

  /**
   * Does all the heavy lifting for you to validate a PKID parameter in a URL
   *
   * @param url the URL or URI to parse for the parameter. If the parameter exists then it will be tested against the regex
   * @param name the name of the parameter to test
   *
   * @throws BbSecurityException If the regex pattern is not met
   */
  public static void validatePkIdParameterFromUrl(String url, String name) throws BbSecurityException
  {
    if (StringUtil.notEmpty(url) && StringUtil.notEmpty(name))
    {
      // The parameter value may be empty, in which case validation passes.
      String paramValue = UrlUtil.getRequestParameter(url, name);
      XSSUtil.validatePkIdParameter(name, paramValue);
    }
  }

  /**
   * Validates that the HTML Element ID value matches re-defined criteria for being
   * alpha-numeric, starting with the letter A to Z or a to z, and using the remaining charaters
   * from the range 0 to 9, A to Z, a to z, '_', ':', '.', '-'.
   * <br/><br/>The pattern is
   *
   * <pre>
   * "^[a-z][0-9A-Z_:\\.-]*$";
   * </pre>
   *
   * @see #ELEMENT_ID_PATTERN
   *
   * @param elementId Element ID to evaluate with the above criteria
   *
   * @return True if the elementId matches the pattern, otherwise False.
   */
  public static final boolean isValidHtmlElementId(final String elementId)
  {
    return (StringUtil.notEmpty(elementId) && ELEMENT_ID_PATTERN.matcher(elementId).matches());
  }

  /**
   * Does all the heavy lifting for you to validate a PKID parameter in a HTTP Servlet Request
   *
   * @param request the request to parse for the parameter. If the parameter exists then it will be tested against the regex
   * @param name the name of the parameter to test
   *
   * @throws BbSecurityException If the regex pattern is not met
   */
  public static void validatePkIdParameterFromRequest(HttpServletRequest request, String name) throws BbSecurityException
  {
    // A null request or empty name skips validation without error.
    if (request != null && StringUtil.notEmpty(name))
    {
      String paramValue = XSSUtil.getUnfilteredParameter(request, name);
      XSSUtil.validatePkIdParameter(name, paramValue);
    }
  }

  /**
   * Every permission check in this class depends on this single entitlement held by the current
   * user.
   */
  public static final boolean isTrusted()
  {
    return SecurityUtil.userHasEntitlement(XSS_ENTITLEMENT);
  }

  /**
   * Encode the supplied list of characters using the decimal HTML Encoding equivalent representation. <b>Note:</b> Only modifies
   * <i>input</i> on a char for char basis. No support for Pairs, UTF-16, etc
   *
   *
   * @param input to validate
   * @param chars the character[] of values to escape should they occur in the string.
   *
   * @return modified constant String sanitized
   */
  public static final String htmlEncode(final String input, final char ... chars)
  {
    String output = input;
    if (StringUtil.notEmpty(input))
    {
      for (char c : chars)
      {
        // The character is quoted for the pattern and the replacement is quoted too, so '$' or
        // '\\' are handled literally; '<' becomes "&#60;".
        output = output.replaceAll(Pattern.quote(String.valueOf(c)), Matcher.quoteReplacement("&#" + (int) c + ";"));
      }

    }
    return output;
  }

  /**
   * Replaces the &lt; &gt; characters with [ and ].
   *
   * @return String sanitized, or an empty String if <i>input</i> is empty
   */
  public static final String replaceHtmlBrackets(final String input)
  {
    // Unlike escape, empty or null input gives back "" rather than the input.
    String output = "";
    if (StringUtil.notEmpty(input))
    {
      output = input.replace('<', '[').replace('>', ']');
    }

    return output;
  }

  /**
   * Utility method to filter any url passed in to prevent injection.
   *
   * @param string to filter as an URL
   *
   * @return String sanitized
   */
  private static final String filterRelativeURLs(String string)
  {
    String output = "";

    // remove any leading double slashes or encoded slashes that may be tricking us
    while(string.startsWith("//") || string.toLowerCase().startsWith("%2f%2f"))
    {
      string = string.substring(1);
    }

    // The forced filter runs first, but the output is thrown away below unless the remaining URL
    // starts with a slash.
    output = filter(string, true);

    // only return relative URL ops (no need to differentiate between IP address & DNS) - the request is never allowed outside this host
    if ((!string.startsWith("/") && !string.toLowerCase().startsWith("%2f"))
        || string.matches("(?is)(/|%2f)(\\\\|%5c).*"))
    {
      output = "";
    }

    return output;
  }
}
