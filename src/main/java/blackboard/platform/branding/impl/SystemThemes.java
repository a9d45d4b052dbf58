package blackboard.platform.branding.impl;

/**
 * Themes shipped with the system; the value is the theme's external reference.
 */
public enum SystemThemes
{
  /**
   * Changing this value changes the external reference the theme is found by.
   */
  LEARN_2012("learn_2012");

  private final String _value;

  private SystemThemes(String value)
  {
    _value = value;
  }

  public String getValue()
  {
    return _value;
  }
}
