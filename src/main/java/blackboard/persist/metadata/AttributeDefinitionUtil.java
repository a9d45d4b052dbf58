package blackboard.persist.metadata;

import blackboard.base.FormattedText;

/**
 * Helpers for attribute values held as text.
 */
public final class AttributeDefinitionUtil
{
  private AttributeDefinitionUtil()
  {
  }

  /**
   * Converts text into the Java value of the definition's value type. Empty text gives null for
   * every type but the strings.
   */
  public static Object convertValue(PropertyAttributeDefinition def, String input)
  {
    // Text made only of whitespace counts as empty.
    boolean empty = input == null || input.trim().length() == 0;
    switch (def.getValueType())
    {
      case Integer:
        // Numbers are trimmed before parsing, and bad text throws NumberFormatException.
        return empty ? null : java.lang.Integer.valueOf(input.trim());
      case Long:
        return empty ? null : java.lang.Long.valueOf(input.trim());
      case Float:
        return empty ? null : java.lang.Float.valueOf(input.trim());
      case Boolean:
        // Any text other than "true", ignoring case, gives false rather than an error.
        return empty ? null : java.lang.Boolean.valueOf(input.trim());
      case FormattedText:
        // Formatted text keeps the input untrimmed.
        return empty ? null : new FormattedText(input, FormattedText.Type.DEFAULT);
      default:
        // Strings and all other types return the input unchanged, even when it is null or blank.
        return input;
    }
  }
}
