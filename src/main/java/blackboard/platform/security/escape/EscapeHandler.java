package blackboard.platform.security.escape;

/**
 * Interface for encoding an escaping data destined for different contexts with different needs.
 */
public interface EscapeHandler
{
  /**
   * Escape data destined for a general HTML form or table field.
   *
   * @param input Data provided by the user for interpolation into a page.
   * @return Escaped input.
   */
  public String escapeForHTML(String input);

  /**
   * Escape data destined for a general HTML attribute.
   *
   * @param input Data provided by the user for interpolation into a page.
   * @return Escaped input.
   */
  public String escapeForHTMLAttribute(String input);

  /**
   * Escape data destined for script contained in a page.
   *
   * @param input Data provided by the user for interpolation into a page.
   * @return Escaped input.
   */
  public String escapeForJavascript(String input);

  /**
   * Escape data before adding it to a URL.
   *
   * @param input Data provided by the user for interpolation into a page.
   * @return Escaped input.
   */
  public String escapeForURL(String input);

  /**
   * Escape data destined for CSS.
   *
   * @param input Data provided by the user for interpolation into a page.
   * @return Escaped input.
   */
  public String escapeForCSS(String input);

  /**
   * Escape XML text, including non-tag data.
   *
   * @param input
   * @return Escaped input.
   */
  public String escapeForXML(String input);

  /**
   * Escape XML attribute values.
   *
   * @param input
   * @return Escaped input.
   */
  public String escapeForXMLAttribute(String input);

  /**
   * Code could use to unescape the handled input.
   * 
   * @see escapeForHTML
   * @param input code that has been escaped for display in an HTML form or table field.
   * @return Unescaped input
   */
  public String unescape(String input);

  /**
   * Code could use to unescape the handled input.
   * 
   * @see escapeForHTML
   * @param input code that has been escaped for display in an HTML form or table field.
   * @param isTextwithBreakTags true if breaks etc. should be preserved, false if not
   * @return Unescaped input
   */
  public String unescape(String input, boolean isTextwithBreakTags);

  /**
   * Code could use to unescape the handled input.
   * 
   * @see escapeForHTML
   * @param input code that has been escaped for display in an HTML form or table field.
   * @param isTextwithBreakTags true if breaks etc. should be preserved, false if not
   * @param singleTagOnly true if only the tag should be unescaped (e.g., <code>&lt;</code> -> <)
   * @return Unescaped input
   */
  public String unescape(String input, boolean isTextwithBreakTags, boolean singleTagOnly);
}
