package blackboard.platform.reporting.prompt;

/**
 * What a prompt needs to render itself on a page: the form field name and the value to show.
 */
public class RenderHelper
{
  private final String _fieldName;
  private final String _defaultValue;

  public RenderHelper(String fieldName, String defaultValue)
  {
    // Both values are stored as given, without checks; null stays null.
    _fieldName = fieldName;
    _defaultValue = defaultValue;
  }

  public String getFieldName()
  {
    return _fieldName;
  }

  public String getDefaultValue()
  {
    return _defaultValue;
  }
}
