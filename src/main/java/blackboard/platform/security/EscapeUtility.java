package blackboard.platform.security;

import blackboard.esapi.escape.EsapiEscapeHandler;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.security.escape.EscapeHandler;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

/** Escapes output strings to avoid cross site scripting attacks.
 *
 */
@PublicAPI
public class EscapeUtility {
	/**
	 * A single shared handler serves every escape and unescape call.
	 */
	private static final EscapeHandler ESAPI_HANDLER= new EsapiEscapeHandler();

	/** Default constructor. */
  private EscapeUtility() {
  }

  private static EscapeHandler getHandler() {
	  return ESAPI_HANDLER;
	}

  /** Determines if output is considered trusted and known to be safe.
   * Untrusted content must always be encoded.
   *
   * @param allUsers a <code>boolean</code> indicating if the data is coming from a user
   * @return <code>true</code> if the output is trusted. Identical to:
   * <code>!allUsers && XSSUtil.isTrusted()</code>
   */
  private static boolean isTrusted(boolean allUsers) {
  	// Output is passed through unescaped only when allUsers is false and XSSUtil reports a trusted
  	// context; the one-argument overloads pass true, so they always escape.
  	return !allUsers && XSSUtil.isTrusted();
  }

  /** Escapes a string for HTML output, encoding characters that would cause
   * HTML tags to be recognized.
   *
   * @param input the string to encode
   * @param allUsers a <code>boolean</code> indicating if the data is coming from a user
   * @return the encoded string
   */
  public static String escapeForHTML(String input, boolean allUsers) {
    // A trusted call returns the input as is, so null stays null. An escaped call turns a null
    // result into "".
    return isTrusted(allUsers) ? input : getSafeString(getHandler().escapeForHTML(input));
  }


  /** Escapes a string for HTML output, encoding characters that would cause
   * HTML tags to be recognized.
   *
   * @param input the string to encode
   * @return the encoded string
   */
  public static String escapeForHTML(String input)  {
    return escapeForHTML(input, true);
  }

  /** Escapes a string for HTML output, encoding characters that would cause
   * HTML tags to be recognized. This method also encodes all non-alphanumeric
   * characters (except white space), making it safe within most quoted HTML
   * attributes.
   *
   * @param input the string to encode
   * @param allUsers a <code>boolean</code> indicating if the data is coming from a user
   * @return the encoded string
   */
  public static String escapeForHTMLAttribute(String input, boolean allUsers) {
    return isTrusted(allUsers) ? input : getSafeString(getHandler().escapeForHTMLAttribute(input));
  }

  /** Escapes a string for HTML output, encoding characters that would cause
   * HTML tags to be recognized. This method also encodes all non-alphanumeric
   * characters (except white space), making it safe within most quoted HTML
   * attributes.
   *
   * @param input the string to encode
   * @return the encoded string
   */
  public static String escapeForHTMLAttribute(String input) {
    return escapeForHTMLAttribute(input, true);
  }

  /** Escapes a string for HTML output, encoding characters that would cause
   * HTML tags to be recognized. This method also encodes all non-alphanumeric
   * characters (except white space), making it safe within most quoted HTML
   * attributes.
   *
   * @param input the string to encode
   * @param defaultValue the value to return if the input is empty
   * @return the encoded string, or <code>defaultValue</code> if the input is empty
   */
  public static String escapeForHTMLAttribute(String input, String defaultValue) {
    // Empty input returns defaultValue without escaping it. Otherwise escaping is always applied,
    // because allUsers is true.
    return StringUtil.isEmpty(input) ? defaultValue : escapeForHTMLAttribute(input, true);
  }

  /** Escapes a string for Javascript output, encoding characters that would
   * cause enclosing strings to terminate. These characters include new line
   * and carriage return.
   *
   * @param input the string to encode
   * @param allUsers a <code>boolean</code> indicating if the data is coming from a user
   * @return the encoded string
   */
  public static String escapeForJavascript(String input, boolean allUsers) {
  	return isTrusted(allUsers) ? input : getSafeString(getHandler().escapeForJavascript(input));
  }

  /** Escapes a string for Javascript output, encoding characters that would
   * cause enclosing strings to terminate. These characters include new line
   * and carriage return.
   *
   * @param input the string to encode
   * @return the encoded string
   */
  public static String escapeForJavascript(String input) {
    return escapeForJavascript(input, true);
  }

  /** Escapes a string for HTML URL output, encoding characters that would cause
   * the URL string to be terminated. These characters include spaces, single
   * and double quotes, left brackets, and parentheses.
   *
   * @param input the string to encode
   * @param allUsers a <code>boolean</code> indicating if the data is coming from a user
   * @return the encoded string
   */
  public static String escapeForURL(String input, boolean allUsers) {
    return isTrusted(allUsers) ? input : getSafeString(getHandler().escapeForURL(input));
  }

  /** Escapes a string for HTML URL output, encoding characters that would cause
   * the URL string to be terminated. These characters include spaces, single
   * and double quotes, left brackets, and parentheses.
   *
   * @param input the string to encode
   * @return the encoded string
   */
  public static String escapeForURL(String input) {
    return escapeForURL(input, true);
  }

  /** Escapes a string for HTML CSS output, encoding characters that would cause
   * the string to be interpreted as something other than plain CSS classes.
   *
   * @param input the string to encode
   * @param allUsers a <code>boolean</code> indicating if the data is coming from a user
   * @return the encoded string
   */
  public static String escapeForCSS(String input, boolean allUsers) {
    return isTrusted(allUsers) ? input : getSafeString(getHandler().escapeForCSS(input));
  }

  /** Escapes a string for HTML CSS output, encoding characters that would cause
   * the string to be interpreted as something other than plain CSS classes.
   *
   * @param input the string to encode
   * @return the encoded string
   */
  public static String escapeForCSS(String input) {
    return escapeForCSS(input, true);
  }

  /** Escapes a string as part of an XML document by encoding characters that
   * would cause parsing problems, such as the less-than and greater-than signs.
   *
   * @param input the string to encode
   * @param allUsers a <code>boolean</code> indicating if the data is coming from a user
   * @return the encoded string
   */
  public static String escapeForXML(String input, boolean allUsers) {
  	return isTrusted(allUsers) ? input : getSafeString(getHandler().escapeForXML(input));
  }
  
  /** Escapes a string as part of an XML document by encoding characters that
   * would cause parsing problems, such as the less-than and greater-than signs.
   *
   * @param input the string to encode
   * @return the encoded string
   */
  public static String escapeForXML(String input) {
    return escapeForXML(input, true);
  }

  /** Escapes a string as part of an XML document attribute by encoding
   * characters that would cause parsing problems, such as the quote and
   * less-than and greater-than signs.
   *
   * @param input the string to encode
   * @param allUsers a <code>boolean</code> indicating if the data is coming from a user
   * @return the encoded string
   */
  public static String escapeForXMLAttribute(String input, boolean allUsers) {
  	return isTrusted(allUsers) ? input : getSafeString(getHandler().escapeForXMLAttribute(input));
  }
  
  /** Escapes a string as part of an XML document attribute by encoding
   * characters that would cause parsing problems, such as the quote and
   * less-than and greater-than signs.
   *
   * @param input the string to encode
   * @return the encoded string
   */
  public static String escapeForXMLAttribute(String input) {
  	return escapeForXMLAttribute(input, true);
  }

  /** Ensures that null is returned as an empty string.
   * @param input The input string.
   * @return The input string, or an empty string if it is null.
   */
  private static String getSafeString(final String input) {
  	return null == input ? "" : input;
  }

  /** Unescapes a string using the escape handler.
   * @param input The input string.
   * @return The unescaped string.
   */
  public static String unescape(final String input) {
  	// Unescape results are not passed through getSafeString, so whatever the handler returns, null
  	// included, reaches the caller.
  	return getHandler().unescape(input);
  }
  
  /** Unescapes a string using the escape handler.
   * @param input The input string.
   * @param strict whether the handler should treat suspicious encodings strictly
   * @return The unescaped string.
   */
  public static String unescape(final String input, final boolean strict) {
  	return getHandler().unescape(input, strict);
  }
  
  /** Unescapes a string, letting the caller specify whether strings that
   *  (1) are encoded multiple times, and/or (2) mix different encodings
   *  should be restricted.
   *  
   * @param input String the escaped underlying string
   * @param restrictMultiple whether multiple encoding is restricted
   * @param restrictMixed whether mixed encoding is restricted
   * @return String the unescaped string
   */
  public static String unescape( String input, boolean restrictMultiple, boolean restrictMixed ) {
      // The two flags go straight to the handler; how multiple or mixed encodings are restricted
      // is decided there.
      return getHandler().unescape(input, restrictMultiple, restrictMixed);
  }
}
