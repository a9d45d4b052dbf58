/*
 * Provides UTF-8 URL encoding and decoding. `encode` runs `URLEncoder` first and then applies each
 * requested option, which turns specific escapes back into plain characters. `decode` takes one of
 * two paths. Input containing `%u` goes to `unescape`. Any other input first has stray percent
 * signs escaped, then goes through `URLDecoder`.
 */
package blackboard.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UTF-8 URL encoding and decoding helpers.
 */
public class URLUTF8Encoder
{
  public enum Option
  {
    ALTERNATE_SPACE, // encode spaces as %20 instead of +
    SKIP_HASH, // leave # unencoded
    SKIP_SLASH // leave / unencoded, e.g. for URL paths
  }

  public static String encode(String s)
  {
    if(null == s)
    {
      return null;
    }

    try
    {
      return URLEncoder.encode(s, "UTF-8");
    }
    catch(UnsupportedEncodingException e)
    {
      throw new RuntimeException("UTF-8 not supported", e);
    }
  }

  /**
   * Options are applied in the order given, and a null array returns the plain encoding. Example:
   * "a b/c" encodes to "a+b%2Fc"; SKIP_SLASH gives "a+b/c", and ALTERNATE_SPACE then gives
   * "a%20b/c". A literal '+' was already encoded as "%2B", so only spaces are affected.
   */
  public static String encode(String s, Option... options)
  {
    String encoded = encode(s);
    if(null == options || null == encoded)
    {
      return encoded;
    }
    StringBuilder result = new StringBuilder(encoded);
    for(Option option : options)
    {
      if(option.equals(Option.SKIP_SLASH))
      {
        StringUtil.replace(result, "%2F", "/");
      }
      else if(option.equals(Option.SKIP_HASH))
      {
        StringUtil.replace(result, "%23", "#");
      }
      else if(option.equals(Option.ALTERNATE_SPACE))
      {
        StringUtil.replace(result, "+", "%20"); 
      }
    }
    return result.toString();
  }

  public static String decode(String s)
  {
    if(null == s)
    {
      return null;
    }
    // On this path only `%uXXXX` escapes are converted; ordinary `%XX` escapes are left as they
    // are.
    if(s.contains("%u") || s.contains("%U"))
    {
      return unescape(s);
    }
    else
    {
      // escape stray percent signs that don't start a valid escape
      Matcher matcher = INVALID_ESCAPE.matcher(s);
      // For example, "100%" becomes "100%25" and decodes back to "100%". `URLDecoder` throws on a
      // malformed escape.
      s = matcher.replaceAll("%25");

      String result = null;
      try
      {
        result = URLDecoder.decode(s, "UTF-8");
      }
      catch(UnsupportedEncodingException ex)
      {
        throw new RuntimeException("UTF-8 not supported", ex);
      }
      return result;
    }
  }

  private static String unescape(String szInput)
  {
    if(null == szInput)
    {
      return null;
    }
    int i;
    int last_i = 0;

    StringBuilder sb = new StringBuilder();
    while((i = szInput.indexOf("%u", last_i)) != -1)
    {
      sb.append(szInput.substring(last_i, i));
      // Four characters must follow `%u`; if fewer remain, "%u" is copied and the scan resumes
      // right after it.
      if(i + 6 <= szInput.length())
      {
        String ac = szInput.substring(i + 2, i + 6); 
        try
        {
          // For example, "%u00E9" is 0xE9, which is at least 0x80, so 'é' is appended and six
          // characters are skipped. With "%u0041" only "%u" is kept, and "0041" is copied as text
          // on the next pass.
          char c = (char)Integer.parseInt(ac, 16);
          if(c < 0x80)
          {
            // ASCII range: keep the escape as is
            sb.append("%u");
            last_i = i + 2;
          }
          else
          {
            sb.append(c);
            last_i = i + 6;
          }
        }
        catch(NumberFormatException e)
        {
          // not a hex escape, keep it literally and continue
          sb.append("%u");
          last_i = i + 2;
        }
      }
      else
      {
        last_i = i + 2;
        sb.append("%u"); 
      }
    }
    // Copies the text after the last handled escape.
    sb.append(szInput.substring(last_i));

    String res = new String(sb);
    return res;
  }

  /**
   * Matches a '%' that is not followed by two hex digits.
   */
  private static Pattern INVALID_ESCAPE = Pattern.compile("%(?![A-Fa-f0-9]{2})");
}
