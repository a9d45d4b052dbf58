package blackboard.util;

import blackboard.base.FormattedText;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.UnsupportedEncodingException;
import java.text.BreakIterator;
import java.text.Normalizer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 *  A utility class for handling strings.
 *
 */
public class StringUtil
{
  /**
   *  Empty string.
   */
  public static final String  EMPTY_STRING        = "";
  public static final String  ELLIPSIS            = "...";


  /**
   *  FormattedText objects may have text entries containing zero significant
   *  data, but which are not null.  This catches those cases.
   *
   *  @param   formattedText    a blackboard.base.FormattedText string.
   *
   *  @return true if the FormattedText or its text is null or if its text
   *          is blank, otherwise false.
   */
  public static final boolean isEmpty(FormattedText formattedText)
  {
    return null == formattedText || isEmpty(formattedText.getText());
  }

  /**
   * Like isEmpty(FormattedText), but also returns true when the formatted
   * text consists only of empty VTBE markup.
   *
   * @param formattedText    a blackboard.base.FormattedText string.
   *
   * @return true if the FormattedText text is null or blank or if the
   *          formatted text contains only empty VTBE markup, otherwise false.
   */
  public static final boolean isEmptyEx(FormattedText formattedText)
  {
    // The regex runs only if the plain text is not blank, so getFormattedText is never called on a
    // null object.
    return isEmpty(formattedText) ||
           VTBE_CLASS_PATTERN.matcher(formattedText.getFormattedText()).find();
  }

  /**
   * Case-insensitive indexOf.
   *
   * @param source    the source string.
   * @param targetChar character to search for.
   * @param fromIndex the place to start searching from.
   *
   * @return the index.
   */
  public static final int indexOfIgnoreCase(String source, int targetChar, int fromIndex)
  {
    // Lower-casing can change the length for some characters, so the index found may not line up
    // with the original string.
    return source.toLowerCase().indexOf(Character.toLowerCase((char)targetChar), fromIndex);
  }

  /**
   * Case-insensitive indexOf.
   *
   * @param source    the source string.
   * @param targetChar character to search for.
   *
   * @return the index.
   */
  public static final int indexOfIgnoreCase(String source, int targetChar)
  {
    return indexOfIgnoreCase(source, targetChar, 0);
  }

  /**
   * Tests for null and uses equals method.
   *
   * @param source    the source string.
   * @param target the target string.
   *
   * @return true if source and target are both null or the source string equals the target string.
   */
  public static final boolean isEqual(String source, String target)
  {
    if (null == source)
    { return (null == target) ? true : false; }

    if (null == target)
    { return false; }

    return source.equals(target);
  }

  /**
   * Tests for null and uses equalsIgnoreCase method.
   *
   * @param source    the source string.
   * @param target the target string.
   *
   * @return true if source and target are both null or the source string equals the target string.
   */
  @SuppressFBWarnings(value="ES_COMPARING_PARAMETER_STRING_WITH_EQ", justification = "Direct comparison is reasonable in this context")
  public static final boolean isEqualIgnoreCase(String source, String target)
  {
    //they will be equal if they reference the same string
    if(source == target) return true;
    //don't want to go through equals on a null reference
    if(source == null || target == null) return false;
    else
    { return source.equalsIgnoreCase(target); }
  }

  /**
   * Case-insensitive indexOf.
   *
   * @param source    the source string.
   * @param targetStr character to search for.
   * @param fromIndex the place to start searching from.
   *
   * @return the index.
   */
  public static final int indexOfIgnoreCase(String source, String targetStr, int fromIndex)
  {
    return source.toLowerCase().indexOf(targetStr.toLowerCase(), fromIndex);
  }

  /**
   * Case-insensitive indexOf.
   *
   * @param source    the source string.
   * @param targetStr character to search for.
   *
   * @return the index.
   */
  public static final int indexOfIgnoreCase(String source, String targetStr)
  {
    return indexOfIgnoreCase(source, targetStr, 0);
  }


  /**
   * Does what it sounds like: it tests for empty or null.
   *
   * @param sb    The Stringbuilder.
   *
   * @return true or false.
   */
  public static final boolean isEmpty(StringBuilder sb)
  {
    return isEmpty(sb.toString());
  }


  /**
   * Does what it sounds like: it tests for empty or null.
   *
   * @param string    The source string.
   *
   * @return true or false.
   */
  public static final boolean isEmpty(String string)
  {
    return (null == string || 0 == string.trim().length());
  }

  /**
   * Does a check for a VTBE text being empty.
   *
   * @param htmlString    The HTML text from the VTBE.
   *
   * @return true if the VTBE text is empty, otherwise false.
   */
  public static final boolean isVtbeHtmlTextEmpty(String htmlString)
  {
    // Remove paragraphs composed entirely of spaces (including &nbsp's) and case
    // insensitive breaks.
    StringBuffer output = new StringBuffer();
    Matcher matcher = EMPTY_VTBE_TEXT_PATTERN.matcher(htmlString);
    while (matcher.find())
    {
      matcher.appendReplacement(output, EMPTY_STRING);
    }
    matcher.appendTail(output);

    // Leftover text that is only whitespace counts as empty once the empty paragraphs and breaks
    // are removed.
    return isEmpty(output.toString());
  }

  /**
   * Does what it sounds like: it tests for empty or null.
   *
   * @param string    The source string.
   *
   * @return true or false.
   */
  public static final boolean isEmpty(CharSequence string)
  {
    return (null == string || isEmpty(string.toString()));
  }


  /**
   * Does the opposite of isEmpty.
   *
   * @param string    The source string.
   *
   * @return true or false.
   */
  public static final boolean notEmpty(String string)
  {
    return (null != string && 0 != string.trim().length());
  }


  /**
   * Does the opposite of isEmpty.
   *
   * @param string    The source string.
   *
   * @return true or false.
   */
  public static final boolean notEmpty(CharSequence string)
  {
    return (null != string && notEmpty(string.toString()));
  }

  /**
   * Does the opposite of isEmpty.
   *
   * @param formattedText    a blackboard.base.FormattedText string.
   *
   * @return true if the FormattedText text is not null and not blank,
   *          otherwise false.
   */
  public static final boolean notEmpty(FormattedText formattedText)
  {
    return (null != formattedText && notEmpty(formattedText.getText()));
  }

  /**
   * Cuts the text to at most <b>n</b> characters, back to the last space if
   * there is one, and appends "...".
   *
   * @param text The source text.
   * @param n    The maximum number of characters to keep.
   *
   * @return the shortened text, or the text itself if it is null or short enough.
   */
  public static final String getSubString(String text, int n)
  {
    if (text != null && text.length() > n)
    {
      text = text.substring(0, n);
      int lastSpaceIndex = text.lastIndexOf(" ");
      // A space at index 0 is not used as a cut point, which avoids returning just "...".
      if (lastSpaceIndex > 0)
      {
        text = text.substring(0, lastSpaceIndex);
      }
      // The result can be up to n + 3 characters long.
      text = text + "...";
    }
    return text;
  }

  /**
   * Does a string search for two strings.
   *
   * @param text    The sourcetext.
   * @param seq     The search sequence.
   *
   * @return true or false.
   */
  public static final boolean contains(String text, CharSequence seq)
  {
    boolean bContains = false;
    if (!(isEmpty(seq) || isEmpty(text)))
    {
      bContains = text.contains(seq);
    }
    return bContains;
  }

  /**
   * Does a case-insensitive search for two strings.
   *
   * @param text    The sourcetext.
   * @param seq     The search sequence.
   *
   * @return true or false.
   */
  public static final boolean containsIgnoreCase(String text, CharSequence seq)
  {
    boolean bContains = false;
    if (!(isEmpty(seq) || isEmpty(text)))
    {
      bContains = text.toLowerCase().contains(seq.toString().toLowerCase());
    }
    return bContains;
  }

  /**
   * Does a match for a regex expression.
   *
   * @param text    The source text.
   * @param regex   The regex match string.
   * @param suppressException set to true if you want to always catch and suppress a PatternSyntaxException on match. Setting
   *                          this true will always catch the exception and will return a false
   *
   * @return true or false.
   */
  public static final boolean matches(String text, String regex, boolean suppressException)
  {
    boolean bMatches = false;
    if (!(isEmpty(regex) || isEmpty(text)))
    {
      if (suppressException)
      {
        try
        {
          bMatches = text.matches(regex);
        }
        catch (PatternSyntaxException pse)
        {
          return false;
        }
      }
      else
      {
        bMatches = text.matches(regex);
      }
    }
    return bMatches;
  }

  /**
   * Gives a string for an object.
   *
   * @param value    The object.
   * @param defaultIfNullOrEmpty   The default if null or empty.
   *
   * @return A string.
   */
  public static final String valueOf(Object value, String defaultIfNullOrEmpty)
  {
    if (value == null)
    {
      return defaultIfNullOrEmpty;
    }
    else
    {
      final String txtValue = String.valueOf(value);

      if (txtValue.length() == 0)
      {
        return defaultIfNullOrEmpty;
      }
      else
      {
        return txtValue;
      }
    }
  }

  /**
   *  Converts a string between character sets.
   *
   *  @param  src Source string.
   *  @param  origCharSet Character set of source.
   *  @param  tgtCharSet  Character set of target.
   *  @return New string with converted characters.
   *          If there is an exception, the same string is returned.
   *
   */
  public static final String convert(String src, String origCharSet, String tgtCharSet)
  {
    String ret = null;

    try
    {
      // Re-reading the bytes under another charset reinterprets them; any failure, including a
      // null source, returns the source unchanged.
      ret = new String(src.getBytes(origCharSet), tgtCharSet);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("convert", e);
      ret = src;
    }

    return ret;
  }

  /**
   *  Truncates a string to length <i>length</i> and adds
   *  the ellipsis. If the string is shorter than <i>length</i>,
   *  the entire string is returned.
   *
   *  @param  value The string.
   *  @param  length The number of chars to truncate at.
   *  @return The new string.
   */
  public static final String truncate(String value, int length)
  {
    return StringUtil.truncate(value, length, true);
  }

  /**
   *  Truncates a string to length <i>length</i> and adds
   *  the ellipsis. If the string is shorter than <i>length</i>,
   *  the entire string is returned.
   *
   *  @param  ft The FormattedText object holding the string.
   *  @param  length The number of chars to truncate at.
   *  @return The new string.
   */
  public static final String truncate(FormattedText ft, int length)
  {
    String text = getText(ft);

    return truncate(text, length);
  }

  /**
   *  Truncates a string to length <i>length</i> and optionally
   *  adds the ellipsis. If the string is shorter than <i>length</i>,
   *  the entire string is returned.
   *
   *  @param  value The string.
   *  @param  length The number of chars to truncate at.
   *  @param  bIncludeEllipsis Whether to include "...".
   *
   *  @return The new string.
   */

  public static final String truncate(String value, int length, boolean bIncludeEllipsis)
  {
    return truncate(value, length, bIncludeEllipsis, false);
  }

  /**
   * Truncates a string to length <i>length<i> and optionally
   * adds the ellipsis and adjusts the truncation point to keep
   * whole words together if the string is being truncated.  If
   * the string is shorter than <i>length<i> the entire string is
   * returned.
   *
   * @param value The string
   * @param length The number of chars to truncate at.
   * @param bIncludeEllipsis Whether to include "...".
   * @param toWordBoundary True if the returned string should keep full words together.
   *
   * @return The new string.
   */
  public static final String truncate(String value, int length, boolean bIncludeEllipsis, boolean toWordBoundary)
  {
    if(value != null && value.length() > length)
    {
      if (!bIncludeEllipsis)
      {
        if (toWordBoundary)
        {
          value = truncateToLastWordBoundary(value, length);
        }
        else
        {
          value = value.substring(0, length);
        }
      }
      else  //add the ellipsis
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
        String ellipsis = bundle.getString("common.ellipsis");
        // The ellipsis from the bundle is a pattern that wraps the value; the -3 assumes it has
        // three characters of its own besides the placeholder, so for a bare "..." the cut length
        // equals the requested length.
        int ellipsisLength = ellipsis.length()-3;  // -3 so old 3 char "..." functionality works
        // When the pattern is at least as long as the limit the text is cut to the limit with no
        // ellipsis, so the result never goes over the limit.
        if (ellipsisLength < length)
        {
          int newLength = length - ellipsisLength;
          if (toWordBoundary)
          {
            value = truncateToLastWordBoundary(value, newLength);
          }
          else
          {
            value = value.substring(0, newLength);
          }
          // The bundle string is formatted with the truncated value as its argument, so the
          // ellipsis may go before, after or around the text as the locale's pattern decides.
          value = bundle.getString("common.ellipsis", value);
        }
        else
        {
          if (toWordBoundary)
          {
            // this case should only happen if someone passes in an absurdly short length,
            // but better handle it than throw an unchecked exception
            value = truncateToLastWordBoundary(value, length);
          }
          else
          {
            value = value.substring(0, length);
          }
        }
      }
    }

    return value;
  }

  /**
   * Helper method that looks available break words for use in truncating a string and
   * keeping a whole word together.
   * @param value A string
   * @param length Max length of truncated string
   * @return String truncated to break word of length or less
   */
  private static String truncateToLastWordBoundary(String value, int length) {
    // skip the work if we don't need to truncate
    if (value.length() > length)
    {
      final Locale locale = LocaleManagerFactory.getInstance().getLocale().getLocaleObject();
      final BreakIterator wordIterator = BreakIterator.getWordInstance(locale);
      wordIterator.setText(value);
      // lastBoundary is the position just after remaining length to consider so that
      // a break exactly at length remaining can be treated as a break.  If the remaining
      // string is longer than length then shouldn't use it.
      int lastBoundary = wordIterator.preceding(length+1);

      // A result of 0 means no boundary lies inside the limit; BreakIterator returns DONE (-1)
      // only when length + 1 is past the end, which the guard above rules out.
      if((0 == lastBoundary))
      {
        // In practice this would mean that there is only a single word and it was truncated. Truncate the value
        // The exclusive end parameter of the substring method works in our favor here
        // since, though there is no break position at the end, the length character does contain a
        // word character we want to keep but would otherwise be excluded.
        value = value.substring(0, length);
      }
      else
      {
        value = value.substring(0, lastBoundary);
      }
    }
    return value;
  }

  /**
   * Enforce a max character limit when comprised of base and postfix segments
   * with the base truncated when needed such that the total length is less than or
   * equal to maxChars.
   * Null or Empty is explicitly treated as zero length.
   * Assumes that the length is strictly character length.
   * <br></br>
   * Return empty string when maxChars <= 0 or both base and postfix are null or empty
   *
   *
   *
   * @param maxChars A positive integer for the maximum number of characters to return.
   * @param value Base string.  Truncated as necessary
   * @param strToAppendToValue String to append non-truncated (if needed)
   * @return a string comprised of the truncated base and the optionally truncated postfix
   */
  public static final String truncateAndAppend(int maxChars, String value, String strToAppendToValue)
  {
    // note: null is explicitly taken to mean zero length throughout from here-on
    if ((maxChars > 0) && ((!isEmpty(value)) || (!isEmpty(strToAppendToValue))))
    {
      // Go ahead and make postfix empty if it is null so that don't have to deal later.
      if (null == strToAppendToValue)
      {
        strToAppendToValue = EMPTY_STRING;
      }
      // if base length zero or postfix >= maxChars then handle that alone and
      // clear the other
      else if (isEmpty(value) || (strToAppendToValue.length() >= maxChars))
      {
        value = strToAppendToValue;
        strToAppendToValue = EMPTY_STRING;
      }
      int totalLength = value.length() + strToAppendToValue.length();
      if (totalLength > maxChars)
      {
        // Because we have a minimum 'postfix' that absolutely has to fit in, we
        // do not include the ellipses ("...") part of standard truncate
        // mechanic.
        int lengthOver = totalLength - maxChars;
        // Example: maxChars 10, value "abcdefgh" and postfix "xyz" give total 11, one over, so the
        // value is cut to 7 characters.
        int maxLengthIndexNonInclusive = value.length() - lengthOver;
        //truncate without ellipsis
        value = truncate(value, maxLengthIndexNonInclusive, false);
      }
      // compose and return the final string result
      return String.format("%s%s", value, strToAppendToValue);
    }
    else
    {
      return EMPTY_STRING;
    }
  }
  
  /**
   * Check if the passed in string contains a single multi-byte character such as special character.
   *
   * @param value The string.
   *
   * @return true if it has multibyte characters, otherwise false.
   */
  public static final boolean hasMultibyteCharacters(String value) throws UnsupportedEncodingException
  {
    boolean hasMultibyteChars = false;
    if (!isEmpty(value))
    {
      char[] charArray = value.toCharArray();
      for (char character : charArray)
      {
        String charString = String.valueOf(character);
        // A char in a surrogate pair is a lone surrogate, which encodes to a single replacement
        // byte, so it is counted as multibyte on its own.
        byte[] byteArray = charString.getBytes("UTF-8");
        // Note: there is a small chance that a language character could be represented with two separate 
        // unicode values but if which case we are ignoring here.
        if (Character.isSurrogate(character) || 1 < byteArray.length)
        {
          hasMultibyteChars = true;
          break;
        }
      }
    }
    return hasMultibyteChars;
  }

  /**
   * Helper method that performs the actual replace.
   *
   * @param buf - A string buffer.
   * @param toReplace - A string which contains the substring to be replaced
   * @param replacement the string to substitute for the substring
   * @param firstOnly if true perform only the first substitution,
   * if false perform all substitutions
   */
  private static void replace(StringBuilder buf, String toReplace, String replacement, boolean firstOnly)
  {
    // An empty search string is allowed only with firstOnly, where it inserts the replacement at
    // index 0; in all-occurrences mode it would match forever.
    if (buf == null || toReplace == null || toReplace.equals("") && !firstOnly)
    {
      return;
    }

    if (replacement == null)
    {
      replacement = "";
    }

    int i = buf.indexOf(toReplace);
    if (i != -1)
    {
      int len = toReplace.length();
      int len2 = replacement.length();

      if (firstOnly)
      {
        buf.replace(i, i + len, replacement);
      }
      else
      {
        while (i != -1)
        {
          buf.replace(i, i + len, replacement);
          // The next search starts after the inserted replacement, so a replacement that contains
          // toReplace is not replaced again.
          i = buf.indexOf(toReplace, i + len2);
        }
      }
    }
  }

  /**
   *  Replaces, in a string, every occurrence of a substring with another substring.
   *
   *  @param  buf         The string.
   *  @param  toReplace   The pattern of interest.
   *  @param  replacement The replacement pattern.
   *  @return The string with the patterns replaces.
   */
  public static String replace(String buf, String toReplace, String replacement)
  {
    if (buf == null)
    {
      return "";
    }

    StringBuilder sb = new StringBuilder(buf);

    replace(sb, toReplace, replacement);

    return sb.toString();
  }

  /**
   * Replaces in a string buffer every occurrence of a substring with another substring
   *
   * @param buf         a string buffer.
   * @param toReplace   the string which contains the substring to be replaced
   * @param replacement the string to replace the substring with
   */
  public static void replace(StringBuilder buf, String toReplace, String replacement)
  {
  	replace(buf, toReplace, replacement, false);
  }

  /**
   * Replaces in a string the first occurrence of a substring with another substring
   *
   * @param input       a string.
   * @param toReplace   the string which contains the substring to be replaced
   * @param replacement the string to replace the substring with
   */
  public static String replaceFirst(String input, String toReplace, String replacement)
  {
    // A null input throws here, unlike replace(String, ...), which returns "" for null.
    StringBuilder sb = new StringBuilder(input);

    replaceFirst(sb, toReplace, replacement);

    return sb.toString();
  }

  /**
   * Replaces in a string buffer the first occurrence of a substring with another substring
   *
   * @param buf         a string buffer.
   * @param toReplace   the string which contains the substring to be replaced
   * @param replacement the string to replace the substring with
   */
  public static void replaceFirst(StringBuilder buf, String toReplace, String replacement)
  {
  	replace(buf, toReplace, replacement, true);
  }

  /**
   * Transforms string to Title Case.
   *
   * @param text    The source text.
   *
   * @return string with first letter capital case and all other characters in lowercase.
   */
  public static String toTitleCase(String text)
  {
    if (notEmpty(text))
    {
      String uppercaseText = text.toUpperCase();
      String lowercaseText = text.toLowerCase();

      char uppercaseFirstLetter = uppercaseText.charAt(0);
      char[] textCharArr = lowercaseText.toCharArray();
      // Taking the first char from the upper-cased string assumes upper-casing keeps the length
      // the same.
      textCharArr[0] = uppercaseFirstLetter;

      return String.valueOf(textCharArr);
    }

    return text;
  }

  /**
   * Capitalize text.
   *
   * @param text    The source text.
   *
   * @return string with first letter capital
   */
  public static String capitalize(String text)
  {
    if (notEmpty(text))
    {
      char[] textCharArr = text.toCharArray();
      textCharArr[0] =  Character.toUpperCase(textCharArr[0]);

      return String.valueOf(textCharArr);
    }

    return text;
  }

  /**
   * Strip a leading and a trailing quote from the text, each where present
   *
   * @param text    The source text.
   *
   * @return string stripped of enclosing quotes
   */
  public static String stripEnclosingQuotes(String text)
  {
    if (null == text || text.length() < 1)
    {
      return text;
    }
    String results = text;
    if ('\"' == results.charAt(0))
    {
      results = results.substring(1);
    }
    // The check for empty covers a lone quote character, which becomes empty after the first cut.
    if (!results.isEmpty() && '\"' == results.charAt(results.length() - 1))
    {
      results = results.substring(0, results.length() - 1);
    }
    return results;
  }

  /**
   *  Filters the string for JSON processing.
   *  @param string
   *  @return filtered string
   */
  public static final String filterJson(String string)
  {
    if (string == null)
    {
      return string;
    }
    int i = 0, iMax = string.length(), j = 0;

    char[] cs = string.toCharArray();

    //skip initial normal characters

    while (i < iMax && cs[i] != '\r' && cs[i] != '\n' && cs[i] != '\\')
    {
      i++;
    }

    if (i == iMax)
    {
      return string;
    }

    char[] ns = new char[iMax];

    System.arraycopy(cs, 0, ns, 0, iMax);

    j = i;

    // Real CR and LF characters become a single space, and a two-character backslash-r or
    // backslash-n escape also becomes one space, so j can fall behind i.
    for (; i < iMax; i++)
    {
      if (cs[i] == '\n' || cs[i] == '\r')
      {
        ns[j++] = ' ';
      }
      else
      {
        if (cs[i] == '\\' && i + 1 < iMax && cs[i + 1] == '\\')
        {
          ns[j++] = cs[i++];
          ns[j++] = cs[i];
        }
        else if (cs[i] == '\\' && i + 1 < iMax && (cs[i + 1] == 'r' || cs[i + 1] == 'n'))
        {
          ns[j++] = ' ';

          //skip next character

          i++;
        }
        else
        {
          ns[j++] = cs[i];
        }
      }
    }

    // Only the first j characters are used, because escapes shrink the output.
    return new String(ns, 0, j);
  }


  /**
   *  A wrapper for the String trim() method that handles null text
   *
   *  @param text String to be trimmed.
   *  @return the trimmed text, or null if the text is null
   */
  public static String trim(String text)
  {
    if (null != text)
    {
      return text.trim();
    }
    else
    {
      return text;
    }
  }

  /**
   * Truncate String.<br>
   * If the field is longer then <b>size</b> the text is truncated and
   * '...' is added.
   * @param value String to truncate
   * @param size length to truncate

   * @return truncated String
   */
  public static String truncateString(String value, int size)
  {
    return truncateString(value, size, "...");
  }


  /**
   * Truncate String, with different ending.<br>
   * If the field is longer then <b>size</b> the text is truncated and
   * <b>endingWith<b> is added.
   * @param value String to truncate
   * @param size length to truncate
   * @param endingWith String to place at the end
   * @return truncated String
   */
  public static String truncateString(String value, int size, String endingWith)
  {
    if (isEmpty(value))
    {
      return value;
    }

    if (value.length() > size)
    {
        // The ending is added after cutting to size, so the result is size plus the ending's
        // length.
        return value.substring(0, size) + endingWith;
    }

    return value;
  }

  /**
   * Truncate String.<br>
   * If the field is longer then <b>size</b> the text is truncated and
   * '...' replaces the end.
   *
   * @param ft FormattedText object whos text needs truncating
   * @param size length to truncate
   * @return truncated String (from formatted text)
   */
  public static String truncateStringReplaceEnd(FormattedText ft, int size)
  {
    String text = StringUtil.getText(ft);

    return StringUtil.truncateStringReplaceEnd(text, size, "...");
  }


  /**
   * Truncate String.<br>
   * If the field is longer then <b>size</b> the text is truncated and
   * '...' replaces the end.
   *
   * @param value String to truncate
   * @param size length to truncate
   * @return truncated String
   */
  public static String truncateStringReplaceEnd(String value, int size)
  {
    return truncateStringReplaceEnd(value, size, "...");
  }


  /**
   * Truncate String, with different ending.<br>
   * If the field is longer then <b>size</b> the text is truncated and
   * <b>endingWith<b> replaces the end.
   *
   * @param value String to truncate
   * @param size length to truncate
   * @param endingWith String to place at the end
   * @return truncated String
   */
  public static String truncateStringReplaceEnd(String value, int size, String endingWith)
  {
    if (isEmpty(value))
    {
      return value;
    }

    if (value.length() > size)
    {
      // If the ending is as long as the size or longer, the text is cut hard with no ending, so
      // the result never goes over the size.
      if (endingWith.length() >= size)
      {
        return value.substring(0, size);
      }

      // Example: size 10 and "..." keep 7 characters plus the ending, for 10 in all.
      return value.substring(0, (size - endingWith.length()) ) + endingWith;
    }

    return value;
  }

  /**
   * Join a string array.
   *
   * @param strArray
   * @param delimiter
   * @return the joined string, or an empty string if the array is null
   */
  public static String join(Object[] strArray, String delimiter)
  {
    if (strArray == null)
    {
      return "";
    }

    StringBuilder sb = new StringBuilder();

    for(int i = 0; i < strArray.length; i++)
    {
      sb.append(strArray[i]);

      // Null elements are added as the text "null".
      if (i < strArray.length - 1)
      {
        sb.append(delimiter);
      }
    }

    return sb.toString();
  }

  /**
   * Join a string collection
   *
   * @param strList
   * @param delimiter
   * @return the joined string, or an empty string if the collection is null
   */
  public static String join(Collection<?> strList, String delimiter)
  {
    if (strList == null)
    {
      return "";
    }

    return join(strList.toArray(), delimiter);
  }

  public enum PairingOption
  {
    Colon("common.pair.colon"),
    Dash("common.pair.dash"),
    ForwardSlash("common.pair.forwardslash"),
    Space("common.pair.space");

    private final String _key;

    private PairingOption(String key)
    {
      _key = key;
    }
  };

  /**
   * Safely concatenate when either or both values are null or empty.
   * If both values are non-empty then result will be formatted according
   * to the option specified.  Otherwise either one value will be returned
   * or the empty string.
   *
   * @param first
   * @param second
   *
   * @return a foolproof safe concatenation of first and second
   */
  public static String getSafePair(String first, String second, PairingOption option)
  {
    Preconditions.checkArgument(null != option);
    String result = first;
    if (notEmpty(result))
    {
      if (notEmpty(second))
      {
        // Both parts are passed to the pattern named by the pairing option, so the separator and
        // its order depend on the locale.
        result = BundleUtil.getFormattedMessage("common", option._key, result, second);
      }
    }
    else
    {
      result = second;
    }
    // When both parts are null the result is the empty string rather than null.
    return Strings.nullToEmpty(result);
  }

  /**
   * Removes first occurence of substring from source string.
   *
   * @param source
   * @param substring
   * @param caseSensitive Indicates whether it will be case sensitive or not.
   *
   * @return resulting string or source if something was null.
   */
  public static String removeSubstring(String source, String substring, boolean caseSensitive)
  {
    if (null == substring || null == source)
    {
      return source;
    }

    int i;
    if(caseSensitive)
    {
       i = source.indexOf(substring);
    }
    else
    {
       // The index comes from the lower-cased copy, which assumes lower-casing keeps the length
       // the same.
       i = source.toLowerCase().indexOf(substring.toLowerCase());
    }
    // When the substring is not found, i is -1 and cutString returns the source unchanged; an
    // empty substring gives i == j and is also a no-op.
    return cutString(source, i, i + substring.length());
  }

  protected static String cutString(String str, int i, int j)
  {
    if ( i < 0 || j > str.length() || i >= j )
    { return str; }

    return str.substring(0, i) + str.substring(j);
  }

  /**
   * Creates a comma delimited list of <code>objectList</code>,
   * where values are obtained via the <code>fieldDef</code>.
   *
   * <p/>
   *
   * String elements are used as they are and the field definition is ignored for them.
   * To obtain values from the defined field in the other objects, the <code>fieldDef</code>
   * is passed to the PropertyUtils.getProperty method.
   *
   * @param fieldDef - field definition in PropertyUtil naming convention (Note that "fields" must be accessors)
   * @param objectList - objectList to get element values from.
   *
   * @return A comma delimited list of values found for the given field definition from the given objects.
   *
   * @throws RuntimeException - wrapping any exception thrown while reading the values.
   */
  public static String getCommaDelimitedList(String fieldDef, List<? extends Object> objectList)
  {
    // Elements read through the property path must be Strings, otherwise the cast throws and is
    // wrapped in a RuntimeException.
    if(CollectionUtils.isEmpty(objectList)) return "";

    try
    {
      Object firstObject = objectList.get(0);
      String commaDelimitedList;

      if(firstObject instanceof String)
      {
        commaDelimitedList = (String)firstObject;
      }
      else
      {
        commaDelimitedList = (String)PropertyUtils.getProperty(firstObject, fieldDef);
      }

      // Only one item so no delimiter involved
      if(objectList.size() == 1)
      {
        return commaDelimitedList;
      }

      // no need to check the first object, so iterate from the second item
      for(Object o : objectList.subList(1, objectList.size()))
      {
        String objectString;

        if(o instanceof String)
        {
          objectString = (String)o;
        }
        else
        {
          objectString = (String)PropertyUtils.getProperty(o, fieldDef);
        }

        // Items are joined two at a time through the localized separator pattern, so each item is
        // nested into the result built so far.
        commaDelimitedList = BundleUtil.getFormattedMessage("common", "common.list.separator.comma", commaDelimitedList, objectString);
      }

      return commaDelimitedList;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }

  }

  /**
   * Splits the first element of the array into tokens.
   *
   * @param s - (will only inspect first element if String[] is provided)
   * @param separator
   * @return parsed array of string items
   */
  public static String[] getStrArray(String[] s, String separator)
  {
    if (null == s || isEmpty(s[0]))
    {
      return new String[]{};
    }
    // Only s[0] is used; the separator is a set of delimiter characters, not a substring, and
    // empty tokens are dropped.
    StringTokenizer st = new StringTokenizer(s[0], separator);
    int count = st.countTokens();
    String[] strArray = new String[count];
    for (int i = 0; i < count; i++)
    {
      strArray[i] = st.nextToken();
    }
    return strArray;
  }

  public static char removeDiacritics(char input)
  {
    String normalized = Normalizer.normalize(String.valueOf(input), Normalizer.Form.NFD);
    // NFD splits an accented letter into its base letter plus combining marks, and this removes
    // the marks so only the base letter is left.
    String withoutDiacritics = normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    // If we somehow manage to remove the entire character, there is nothing
    // we can do but log it, and return the input.
    if (withoutDiacritics.length() == 0)
    {
      LogServiceFactory.getInstance().logDebug("Couldn't remove diacritics from " + input);
      return input;
    }
    // Only the first char is returned, so a letter that decomposes into more than one base char
    // loses the rest.
    return withoutDiacritics.charAt(0);
  }

  /**
   * Will decode ascii characters found in a string based on the prefix passed.
   * 
   * @param prefix The prefix that is followed by 2 hexadecimal digits
   * designating an ascii value.  The prefix is used as part of a regular expression.
   *  
   * @param content the string content to decode
   * @return the string with any characters defined by the prefix being mapped to the character
   * they represent.
   */
  public static String decodeASCIIContent(String prefix, String content) 
  {
    // The prefix is used as a regular expression, so metacharacters in it are not taken literally.
    // The first digit 0 to 7 keeps the value at or below 0x7F, so Byte.valueOf with radix 16 never
    // overflows.
    Pattern pattern = Pattern.compile(prefix + "[0-7][0-9a-fA-F]");
    Matcher matcher = pattern.matcher(content);
    StringBuilder result = new StringBuilder(content);
    while (matcher.find()) {
      String token = matcher.group(0);
      byte b = Byte.valueOf(token.replace(prefix, ""), 16);
      // Every copy of the same token is replaced at once; later finds run against the unchanged
      // content, so a repeated token finds nothing left to replace.
      StringUtil.replace(result, token, String.valueOf((char) b));
    }
    return result.toString();
  }

  /**
   * Gets the plain-text version of a FormattedText object.
   */
  private static String getText(FormattedText ft)
  {
    String text = null;

    if (ft != null)
    {
      text = ft.getText();
      if (text != null)
      {
        if (FormattedText.Type.PLAIN_TEXT.equals(ft.getType()))
        {
          // Plain text goes through format mode 5 while other types have their tags stripped, so
          // truncation counts visible characters.
          text = TextFormat.format(text, 5);
        }
        else
        {
          text = TextFormat.stripTags(text);
        }
      }
    }

    return text;
  }


  /**
   * Wraps every word longer than 30 characters in a span that lets it break anywhere,
   * where a word is the part of a string between spaces.  Text inside tags is skipped.
   *
   * @param string The input string that may require modifications.
   *
   *               Examples:
   *
   *                   "This is a string" -> "This is a string"
   *
   *                   "Thisisanextremelylongstringwithoutspaces" -> "<span style='word-break:break-all;word-wrap:break-word'>Thisisanextremelylongstringwithoutspaces</span>"
   *
   *
   * @return StringUtil.longWordsBreakAllStyle equivalent of string
  */

  protected static final String BREAK_ALL_STYLE_BEGINNING = "<span style='word-break:break-all;word-wrap:break-word'>";
  protected static final String BREAK_ALL_STYLE_ENDING = "</span>";
  private static final int ARBITRARY_MAX_WORD_LENGTH = 30;
  private static final int ARBITRARY_MIN_LINE_LENGTH_FOR_EXTRA_CHECK = 60;

  public static String longWordsBreakAllStyle(String string){
    if (string == null){return "";}

    StringBuilder output = new StringBuilder (string.trim());

    // Trimmed input longer than 30 characters with no space at all is a single word, so it is
    // wrapped as a whole without looking for tags.
    if ((output.length() > ARBITRARY_MAX_WORD_LENGTH) && (output.indexOf(" ") == -1))
    {
      //Process the whole line at once
      StringBuilder sbBreakAllStyleBeginning = new StringBuilder (BREAK_ALL_STYLE_BEGINNING);
      return sbBreakAllStyleBeginning.append(output.append(BREAK_ALL_STYLE_ENDING)).toString();
    }
    else
    {
      // Input of 60 characters or fewer that contains a space is returned trimmed but otherwise
      // unchanged, even if one of its words is over 30 characters.
      if (output.length() > ARBITRARY_MIN_LINE_LENGTH_FOR_EXTRA_CHECK)
      {
        //String has blank spaces so we need to process it per sections
        int sectionBeginningIdx = 0;
        // Until a tag is found this stays the last index; each pass resets it to the next tag
        // start or to the end of the builder before sectionProcess runs, so the initial value is
        // only a placeholder.
        int sectionEndIdx = output.length()-1;
        while (sectionBeginningIdx < output.length())
        {
          int tagStartIdx = output.indexOf("<",sectionBeginningIdx);
          int tagStopIdx = output.indexOf(">",sectionBeginningIdx);
          if ((tagStartIdx != -1) && (tagStopIdx != -1 ))
          {
            if (tagStartIdx < tagStopIdx)
            {
              if (tagStartIdx == sectionBeginningIdx)
              {
                sectionBeginningIdx = tagStopIdx + 1;
                continue;
              }
              else
              {
                sectionEndIdx = tagStartIdx;
              }
            }
            else
            {
              //<string>
              sectionBeginningIdx = tagStopIdx + 1;
              continue;
            }
          }
          else if ((tagStartIdx == -1) && (tagStopIdx == -1))
          {
            //no more tags, so everything after the section beginning is considered
            sectionEndIdx = output.length();
          }
          else
          {
            if (tagStopIdx != -1)
            {
              // A '>' with no later '<' means the scan is inside a tag that opened before this
              // point, so everything up to and including the '>' is skipped.
              sectionBeginningIdx = tagStopIdx + 1;
              continue;
            }
            else
            {
              if (tagStartIdx != -1)
              {
                // A '<' with no '>' after it ends the section at that '<'; when the section would
                // be empty the loop stops, leaving the rest of the text untouched.
                sectionEndIdx = tagStartIdx;
                if (sectionEndIdx == sectionBeginningIdx)
                {
                  break;
                }
              }
            }
          }
          // sectionProcess returns the end of the section as it stands after any span insertion,
          // so scanning resumes past the inserted markup and never re-wraps a word it has already
          // wrapped.
          sectionBeginningIdx = StringUtil.sectionProcess(output, sectionBeginningIdx, sectionEndIdx);
        }
      }
    }

    return output.toString();
  }

  private static int sectionProcess(StringBuilder body, int positionBeginning, int positionEnding )
  {
      boolean hasUpdated = false;

      //Retrieve section to process
      StringBuilder section = new StringBuilder(body.subSequence(positionBeginning, positionEnding));

      int len = section.length();

      // Sections shorter than the word limit cannot hold a long word and are left unchanged.
      if (!(isEmpty(section)) && (len >= ARBITRARY_MAX_WORD_LENGTH)) {

        StringBuilder sbBreakAllStyleBeginning = new StringBuilder(BREAK_ALL_STYLE_BEGINNING);
        int spaceOne = section.indexOf(" ");
        int spaceTwo = 0;

        //If all of the section is one long word...
        if ((len > ARBITRARY_MAX_WORD_LENGTH) && (spaceOne == -1)) {
          //...then process the whole section at once and get out
          section = sbBreakAllStyleBeginning.append(section.append(BREAK_ALL_STYLE_ENDING));
          hasUpdated = true;
          // Setting this to -1 skips the word loop, because the whole section has already been
          // wrapped.
          spaceTwo = -1;
        }

        //Offset spaceOne if it is past the long word length
        if (spaceOne > ARBITRARY_MAX_WORD_LENGTH) {
          // A first space beyond the limit means the leading word is already long enough to wrap,
          // so the scan restarts from -1 to include it.
          spaceOne = -1;
        }

        final int adjustForBreak = BREAK_ALL_STYLE_BEGINNING.length() + BREAK_ALL_STYLE_ENDING.length();
        while (spaceTwo != -1) {
          // spaceOne is the index of the space before the current word, or -1 at the start, so the
          // word runs from spaceOne + 1 to wordEndPosition.
          spaceTwo = section.indexOf(" ", spaceOne + 1);
          final int wordEndPosition = (spaceTwo != -1) ? spaceTwo : section.length();
          // The difference is the word length plus one, so a word is wrapped only when it is at
          // least the word limit long: with spaceOne = -1, a word of exactly 30 characters gives
          // 30 - (-1) = 31.
          if (wordEndPosition-spaceOne > ARBITRARY_MAX_WORD_LENGTH) {

            String wrappedLongWord = BREAK_ALL_STYLE_BEGINNING +
                section.substring(spaceOne+1, wordEndPosition) +
                BREAK_ALL_STYLE_ENDING;
            section.replace(spaceOne + 1, wordEndPosition, wrappedLongWord);
            if (spaceTwo == -1) {
              spaceTwo = -1;
            } else {
              // The inserted span makes the section longer by the opening and closing markup, so
              // the index of the next space shifts by exactly that amount.
              spaceTwo += adjustForBreak;
            }
            hasUpdated = true;
          }
          spaceOne = spaceTwo;

        }

        if (hasUpdated) {
          //Update the whole body with the processed section
          body.replace(positionBeginning, positionEnding, section.toString());
          // The returned end has to follow the grown body, otherwise the caller would resume
          // inside the new span.
          positionEnding = positionBeginning + section.length();
        }
      }
      return positionEnding;
  }

  public static boolean toBoolean(String value, boolean defaultValue)
  {
    if (StringUtil.isEmpty(value))
    {
      return defaultValue;
    }

    // Only the text opposite to the default, "true" or "false" in any case and after trimming,
    // changes the result; anything else gives the default.
    if (String.valueOf(!defaultValue).equalsIgnoreCase(value.trim()))
    {
      return !defaultValue;
    }

    return defaultValue;
  }

  public static final int getSafeInt(String num, int defaultOnFailedParse)
  {
    if(num == null)
    {
      return defaultOnFailedParse;
    }

    try
    {
      return Integer.parseInt(num);
    }
    catch(NumberFormatException e)
    {
      try
      {
        // Double.parseDouble allows surrounding whitespace, while Integer.parseInt does not, so "
        // 5" is read through this fallback.
        double dNum = Double.parseDouble(num);
        // Decimal text such as "3.9" is cut toward zero to 3; values beyond the int range are
        // clamped by the cast, and NaN becomes 0.
        return (int)dNum;
      }
      catch(NumberFormatException e1)
      {
        // not a number at all; fall through to the default
      }
    }

    return defaultOnFailedParse;
  }

  private static final Pattern EMPTY_VTBE_TEXT_PATTERN = Pattern.compile("(<p>(&nbsp;|\\s|<br\\s*/?>)*</p>|<p\\s*/>|<br\\s*/?>)", Pattern.CASE_INSENSITIVE);
  /**
   * This matches when, inside a vtbegenerated div or over the whole text, there is only empty
   * paragraph or line-break markup, including an editor placeholder break.
   */
  protected static final Pattern VTBE_CLASS_PATTERN = Pattern.compile("((<div class=\\\"vtbegenerated\\\">)|^){1}((<p><br(\\s?data-mce-bogus=\\\"\\d\\\")?>\\s?</p>)|(<p>(&nbsp;|\\s|<br\\s*/?>)*</p>|<p\\s*/>|<br\\s*/?>))+((</div>)|$){1}", Pattern.CASE_INSENSITIVE);

}
