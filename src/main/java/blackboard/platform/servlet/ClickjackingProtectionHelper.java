package blackboard.platform.servlet;

import blackboard.util.StringUtil;

public class ClickjackingProtectionHelper
{
  /**
   * Used when parsing the header values.
   */
  private static final String SELF = "self";
  private static final String NONE = "none";
  private static final String FRAME_ANCESTORS_PLUS_SPACE = "frame-ancestors ";
  private static final String ALLOW_FROM = "ALLOW-FROM";
  private static final String SAMEORIGIN = "SAMEORIGIN";
  private static final String DENY = "DENY";

  /**
   * Construct and return the value for use in the X-Frame-Options header.  This method performs a simple
   * corresponding 'verbatim' return for 'DENY' or 'SAMEORIGIN' values and constructs and returns an
   * 'ALLOW-FROM { uri }' value for values of the form 'ALLOW-FROM={ uri }'.
   *
   * @return The X-Frame-Options header value or null if the input was null or empty.
   */
  public String getXFrameOptionsHeaderValue(String value)
  {
    String returnValue = null;

    // Null or empty input yields null, which callers can read as no header.
    if (StringUtil.isEmpty(value))
    {
      return returnValue;
    }

    value = value.trim();

    if (StringUtil.isEqualIgnoreCase(DENY, value))
    {
      returnValue = DENY;
    }
    else if (StringUtil.isEqualIgnoreCase(SAMEORIGIN, value))
    {
      returnValue = SAMEORIGIN;
    }
    else if (value.toUpperCase().startsWith(ALLOW_FROM))
    {
      int equalsIndex = value.indexOf("=");
      if (equalsIndex != -1)
      {
        returnValue = ALLOW_FROM + " " + value.substring(equalsIndex + 1).trim();
      }
    }

    return returnValue;
  }

  /**
   * Construct and return the value for use in the Content-Security-Policy header.  This method performs a simple
   * corresponding 'verbatim' return for 'none' or 'self' values and constructs and returns a
   * 'frame-ancestors uri' value for other values.
   *
   * @return The Content-Security-Policy header value or null if the input was null or empty.
   */
  public String getCspFrameAncestorsHeaderValue(String value)
  {
    String returnValue = null;

    if (StringUtil.isEmpty(value))
    {
      return returnValue;
    }

    value = value.trim();

    if (StringUtil.isEqualIgnoreCase(NONE, value))
    {
      returnValue = FRAME_ANCESTORS_PLUS_SPACE + "'none'";
    }
    else if (StringUtil.isEqualIgnoreCase(SELF, value))
    {
      returnValue = FRAME_ANCESTORS_PLUS_SPACE + "'self'";
    }
    else
    {
      //Replace commas with spaces that come through as a multi-value element from the platform definition.
      returnValue = value.replaceAll(",", " ");

      returnValue = FRAME_ANCESTORS_PLUS_SPACE + returnValue;
    }

    return returnValue;
  }
}
