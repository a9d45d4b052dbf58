package blackboard.util;

import blackboard.base.FormattedText;
import blackboard.base.MarkupValidation;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.resolver.Resolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utilities for Formatting text for viewing or editing
 */
public class TextFormat
{
  public static final int PLAIN_TEXT = 0;
  public static final int HTML = 1;
  public static final int SMART_TEXT = 2;
  public static final int PROPERTY_BUNDLE_TEXT = 4;
  public static final int PLAIN_TEXT_VM = 5;
  public static final int HTML_COMMENT = 6;

  public static final String CRLF = "\r\n";

  /**
   * A regular expression string to validate a URL.
   */
  private static final String URL_MATCHER = "(^|\\r\\n|\\s+)((ht|f)tps?)://([\\w./~\\#:&@=%\\-+?_]+)";

  private static final Pattern URL_PATTERN = Pattern.compile(URL_MATCHER, Pattern.MULTILINE);

  /**
   * A regular expression to check if the text is html. Only check the start tags for these html tags.
   */
  private static final String HTML_MATCHER = "\\<(html|div|p|br|pre|h1|h2|h3|h4|h5|strong|b|img|a|video|ul|li).*/?\\>";

  private static final Pattern HTML_PATTERN = Pattern.compile(HTML_MATCHER);

  /**
   * A regular expression string to match illegal '&' characters for unicode
   */
  private static final String NON_UNICODE_MATCHER = "&(?!#\\d+;|#x[\\da-fA-F]+;)";
  private static final Pattern NON_UNICODE_PATTERN = Pattern.compile(NON_UNICODE_MATCHER);

  /**
   * Search for a regex and replace it.
   *
   * @param strSource
   *          String to be searched
   * @param strSearch
   *          String to be searched for
   * @param strReplace
   *          String to replace with
   * @return the source with all matches replaced
   */
  public static final String replace(String strSource, String strSearch, String strReplace)
  {
    if (strSource == null) {
      return strSource;
    }

    try {
      // The search string is a regex compiled with DOTALL, so "." also matches line breaks. An
      // invalid pattern is logged and the source returned unchanged.
      Matcher m = Pattern.compile(strSearch, Pattern.DOTALL).matcher(strSource);
      strSource = m.replaceAll(strReplace);
    } catch (PatternSyntaxException pse) {
      LogServiceFactory.getInstance().logWarning("Replace failure", pse);
    }

    return strSource;
  }

  /**
   * Replace a string with another string without treating the search string as a regular expression.
   *
   * @param strSource
   *          String to be searched
   * @param strSearch
   *          String to be searched for
   * @param strReplace
   *          String to replace with
   * @return Replaced String
   * @deprecated replaced by {@link StringUtil#replace(String, String, String)}
   */
  @Deprecated
  public static final String noRegExReplace(String strSource, String strSearch, String strReplace)
  {
    return StringUtil.replace(strSource, strSearch, strReplace);
  }

  /**
   * Removes characters beyond max
   *
   * @param src
   *          The string to format.
   * @return A string with extra characters removed.
   */
  public static final String trimString(String src, int max)
  {
    if (src != null) {
      src = src.trim();
    }

    // A max of -1 disables truncation; the string is trimmed before its length is checked.
    if (src != null && src.length() > max && max != -1) {
      return src.substring(0, max);
    } else {
      return src;
    }
  }

  /**
   * Strips html comments and tags from the text.
   *
   * @param htmlText
   *          is the html code to be stripped of tags
   * @return Safe text with tags stripped
   */
  public static final String stripTags(String htmlText)
  {
    // Lazy matching removes each tag or comment separately, so text between two tags is kept.
    return replace(htmlText, "<!--.*?-->|<.*?>", "");
  }

  /**
   * Process a string with validation, if necessary, and resolve the result with the default resolver.
   *
   * @param strSource
   *          String to be searched
   * @param strEmpty
   *          String to be returned if source is empty
   * @param intType
   *          Formatting type
   * @return the formatted String
   */
  @Deprecated
  public static final String format(String strSource, String strEmpty, int intType)
  {
    return format(strSource, strEmpty, intType, true);
  }

  /**
   * Process a string with validation, if necessary.
   *
   * @param strSource
   *          String to be searched
   * @param strEmpty
   *          String to be returned if source is empty
   * @param intType
   *          Formatting type
   * @param isResolve
   *          Resolver
   * @return the formatted String
   */
  @Deprecated
  private static final String format(String strSource, String strEmpty, int intType, boolean isResolve)
  {
    // Null or empty input returns strEmpty untouched, with no escaping or resolving.
    if (StringUtil.isEmpty(strSource)) {
      return strEmpty;
    }

    StringBuilder result = new StringBuilder(strSource);

    switch (intType) {
      case PROPERTY_BUNDLE_TEXT:

        StringUtil.replace(result, "\u00a0", "\\u00A0");
        break;
      case PLAIN_TEXT_VM:

        // Find all the &'s in the string which are not in the unicode character format &#xnumber;
        Matcher nonUnicodeMatcher = null;
        // Existing numeric character references such as "&#39;" or "&#x41;" are left alone; every
        // other '&' becomes "&amp;". This must run before the replacements below, which add '&' of
        // their own.
        nonUnicodeMatcher = NON_UNICODE_PATTERN.matcher(strSource);
        result = new StringBuilder(nonUnicodeMatcher.replaceAll("&amp;"));
        StringUtil.replace(result, "\"", "&quot;");
        StringUtil.replace(result, "'", "&#39;");
        StringUtil.replace(result, "<", "&lt;");
        StringUtil.replace(result, ">", "&gt;");
        break;
      case HTML_COMMENT:

        // Dashes are encoded so the text cannot end or break an HTML comment.
        StringUtil.replace(result, "-", "&#45;");

        break;
      case PLAIN_TEXT:

        // Find all the &'s in the string which are not in the unicode character format &#xnumber;
        nonUnicodeMatcher = NON_UNICODE_PATTERN.matcher(strSource);
        // Same '&' handling as PLAIN_TEXT_VM; after that, line breaks also become "<br>".
        result = new StringBuilder(nonUnicodeMatcher.replaceAll("&amp;"));

        StringUtil.replace(result, "\"", "&quot;");
        StringUtil.replace(result, "'", "&#39;");
        StringUtil.replace(result, "<", "&lt;");
        StringUtil.replace(result, ">", "&gt;");
        // CRLF is replaced first so that each pair yields one "<br>", not two.
        StringUtil.replace(result, CRLF, "<br>");
        StringUtil.replace(result, "\r", "<br>");
        StringUtil.replace(result, "\n", "<br>");

        break;
      case HTML:
        // HTML text only has "&amp;" collapsed back to '&'; no other escaping is done.
        StringUtil.replace(result, "&amp;", "&");
        break;
      case SMART_TEXT:

        // Find if there is html markup in the header.
        boolean isHtmlText = isHtmlText(result.toString());

        try {
          // Find the urls and encapsulate them with anchors.
          Matcher m = URL_PATTERN.matcher(result.toString());
          while (m.find()) {
            String url = m.group(0);
            String link = String.format("%s<a href=\"%s://%s\">%s://%s</a>", m.group(1), m.group(2), m.group(4), m.group(2), m.group(4));
            StringUtil.replace(result, url, link);
          }
        } catch (PatternSyntaxException pse) {
          LogServiceFactory.getInstance().logInfo("Format failure", pse);
        }

        // If we have plain text, then we should replace all new lines with html breaks
        if (!isHtmlText) {
          StringUtil.replace(result, CRLF, "<br>");
          StringUtil.replace(result, "\r", "<br>");
          StringUtil.replace(result, "\n", "<br>");
        }
        break;
    }

    if (isResolve) {
      return Resolver.defaultResolving(result.toString());
    }

    return result.toString();
  }

  /**
   * Format a string with validation, if necessary, and resolve the result with the default resolver.
   *
   * @param strSource
   *          String to be searched
   * @param intType
   *          Formatting type
   * @return the formatted String
   */
  public static final String format(String strSource, int intType)
  {
    return format(strSource, "&nbsp;", intType);
  }

  /**
   * Use to sanitize values that we don't know to be picklist values but aren't full blown html. IDs, etc. This is a weaker check than full html
   * parsing.
   *
   * @return an escaped version of the input string.
   */
  public static final String escape(String strSource)
  {
    // Unlike format, escape does not resolve, and empty input gives "&nbsp;".
    return format(strSource, "&nbsp;", PLAIN_TEXT, false);
  }

  /**
   * Strips characters that are not allowed in an ID attribute and escapes the rest so the ID value will render correctly in HTML.
   *
   * You must not include the hash / pound tag in the string itself
   */
  public static final String sanitizeId(String idStr)
  {
    // drop an invalid start char
    idStr = idStr.replaceAll("^[^_a-zA-Z-]", "");
    // keep only letters ([A-Za-z]), digits ([0-9]), hyphens (-) and underscores (_)
    idStr = idStr.replaceAll("[^_a-zA-Z0-9-]", "");

    // The first-character rule runs once, so a second leading digit is kept; for example "12ab"
    // becomes "2ab".
    return escape(idStr);
  }

  /**
   * Sanitizes html fields from user input. If markup validation reports errors, the input is escaped; otherwise the fixed markup is passed through
   * {@link XSSUtil#filterHtmlUntrusted(String)}.
   */
  public static final String sanitizeHTML(String strSource)
  {
    return sanitizeHTML(strSource, true);
  }

  /**
   * Sanitizes html fields from user input. If markup validation reports errors, the input is escaped; otherwise the fixed markup is passed through
   * {@link XSSUtil#filterHtmlUntrusted(String)}.
   *
   * @param prettyPrint
   *          passed on to the markup validation
   */
  public static final String sanitizeHTML(String strSource, boolean prettyPrint) {
    if (StringUtil.notEmpty(strSource)) {
      MarkupValidation mv = new MarkupValidation(strSource, prettyPrint);
      if (mv.hasError()) {
        // Input whose markup fails validation is escaped in full rather than filtered.
        return escape(strSource);
      }
      // try the fixes and filter
      return XSSUtil.filterHtmlUntrusted(mv.getFixedString());
    }

    return strSource;
  }

  /**
   * @param strSource
   *          String to be searched
   * @return a version of the input string suitable for appending to an existing blackboard.base.FormattedText
   */
  public static final String escapeEx(String strSource)
  {
    // Same as escape, except that empty input gives "" so nothing is added when appending.
    return format(strSource, "", PLAIN_TEXT, false);
  }

  /**
   * After escaping a String we should unescape it
   *
   * @param strSource
   *          String to be searched
   * @return the unescaped String
   */
  public static final String unescape(String strSource)
  {
    strSource = StringUtil.replace(strSource, "&quot;", "\"");
    strSource = StringUtil.replace(strSource, "&#39;", "'");
    strSource = StringUtil.replace(strSource, "&lt;", "<");
    strSource = StringUtil.replace(strSource, "&gt;", ">");
    strSource = StringUtil.replace(strSource, "<BR>", "\n");
    strSource = StringUtil.replace(strSource, "<br>", "\n");
    // "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
    strSource = StringUtil.replace(strSource, "&amp;", "&");

    return strSource;
  }

  /**
   * Process a string with validation, if necessary.
   *
   * @param ftxt
   *          FormattedText object to format
   * @return the formatted String
   */
  public static final String format(FormattedText ftxt)
  {
    return format(ftxt, true);
  }

  /**
   * Process a string with validation, if necessary.
   *
   * @param ftxt
   *          FormattedText object to format
   * @param isResolve
   *          Resolve
   * @return the formatted String
   */
  public static final String format(FormattedText ftxt, boolean isResolve)
  {
    int intType;
    if (ftxt.getType() == FormattedText.Type.HTML) {
      intType = HTML;
    } else if (ftxt.getType() == FormattedText.Type.PLAIN_TEXT) {
      intType = PLAIN_TEXT;
    } else if (ftxt.getType() == FormattedText.Type.SMART_TEXT) {
      intType = SMART_TEXT;
    } else {
      // Only HTML, PLAIN_TEXT and SMART_TEXT are accepted; any other type throws.
      throw new RuntimeBbServiceException("Invalid type for FormattedText: " + ftxt.getType());
    }
    return format(ftxt.getText(), "", intType, isResolve);
  }

  /**
   * Join the strings in the specified array, putting the Join in between each element
   *
   * @param strs
   *          string array to join
   * @param strJoin
   *          string to join
   * @return joined string
   */
  public static final String join(String[] strs, String strJoin)
  {
    return join(strs, strJoin, false);
  }

  /**
   * Join the strings in the specified array, putting the Join in between each element
   *
   * @param strs
   *          string array to join
   * @param strJoin
   *          string to join
   * @return joined string
   */
  private static final String join(String[] strs, String strJoin, boolean bWriteEmpties)
  {
    StringBuilder strBuf = new StringBuilder();
    for (int i = 0; i < strs.length; ++i) {
      if (bWriteEmpties) {
        if (i > 0) {
          strBuf.append(strJoin);
        }
      } else {
        // Null and empty entries are skipped with no separator, so {"a", "", "b"} joined with ","
        // gives "a,b".
        if (StringUtil.isEmpty(strs[i])) {
          continue;
        }

        if (strBuf.length() > 0) {
          strBuf.append(strJoin);
        }
      }

      strBuf.append(strs[i]);
    }

    return strBuf.toString();
  }

  public static FormattedText.Type getFormatType(String cType)
  {
    // Codes other than "P" or "H", including null, map to SMART_TEXT.
    FormattedText.Type ftType = FormattedText.Type.SMART_TEXT;

    if (cType != null) {
      if (cType.equalsIgnoreCase("P")) {
        ftType = FormattedText.Type.PLAIN_TEXT;
      } else if (cType.equalsIgnoreCase("H")) {
        ftType = FormattedText.Type.HTML;
      }
    }
    return ftType;
  }

  public static String getFormatTypeAsString(FormattedText.Type ftType)
  {
    // Inverse of getFormatType: null and SMART_TEXT both give "S".
    String cType = "S";

    if (ftType != null) {
      if (ftType.equals(FormattedText.Type.PLAIN_TEXT)) {
        cType = "P";
      } else if (ftType.equals(FormattedText.Type.HTML)) {
        cType = "H";
      }
    }

    return cType;
  }

  public static boolean isHtmlText(String str) {
    boolean isHtml = false;
    if (str != null) {
      // Uses find, so a single matching start tag anywhere in the text is enough.
      isHtml = HTML_PATTERN.matcher(str).find();
    }

    return isHtml;
  }
}
