package blackboard.platform.security;

import java.util.regex.Pattern;

/**
 * Checks on values that end up in markup, style sheets or mail headers.
 */
public class ValidationUtility
{
  /**
   * Either "#" with 3 or 6 hex digits, such as "#a1b2c3", or a name of 1 to 20 letters.
   */
  private static final Pattern COLOR = Pattern.compile("^#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})$|^[a-zA-Z]{1,20}$");
  /**
   * Rejects whitespace, a second @ and the characters < > " ( ) , ; :. It also needs a dot after
   * the @.
   */
  private static final Pattern EMAIL = Pattern.compile("^[^@\\s<>\"(),;:]+@[^@\\s<>\"(),;:]+\\.[^@\\s<>\"(),;:]+$");
  private static final Pattern PK_ID = Pattern.compile("^_\\d+_\\d+$");

  public static boolean isValidColor(String color)
  {
    return color != null && COLOR.matcher(color.trim()).matches();
  }

  public static boolean isValidEmail(String email)
  {
    return email != null && EMAIL.matcher(email.trim()).matches();
  }

  /**
   * @return true for an external id string of the form "_123_1"
   */
  public static boolean isValidPkId(String id)
  {
    // Unlike the other checks this one does not trim, so surrounding spaces fail.
    return id != null && PK_ID.matcher(id).matches();
  }
}
