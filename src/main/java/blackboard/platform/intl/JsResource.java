package blackboard.platform.intl;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Puts localized strings into JavaScript: escapes them for a JS string literal and builds the
 * script blocks that hand the strings of a JS file to the page.
 */
public class JsResource
{
  /**
   * @return the text escaped for a JavaScript string literal ("" for null)
   */
  public static String encode( String text )
  {
    return text == null ? "" : StringEscapeUtils.escapeJavaScript( text );
  }

  /**
   * @return the text HTML-escaped, then escaped for a JavaScript string literal
   */
  public static String encodeHTML( String text )
  {
    // HTML-escaping first means the JS escape sees the entities: a double quote becomes &quot;,
    // which needs no JS escaping. A null text gives an empty string.
    return encode( StringEscapeUtils.escapeHtml( text ) );
  }

  /**
   * The script block giving a JS file the strings it uses. No JS file of this installation
   * declares strings, so there is no block (null).
   */
  public static String getResourcesScriptBlock( String jsFileUrl )
  {
    return null;
  }
}
