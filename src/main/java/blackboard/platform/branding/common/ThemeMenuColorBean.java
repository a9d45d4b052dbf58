/*
 * Immutable holder of a named menu colour pair: the text and background colours are set once in
 * the constructor and only read afterwards, with no check on their format.
 */
package blackboard.platform.branding.common;

/**
 * The course menu colours a theme defines.
 */
public class ThemeMenuColorBean
{
  private final String _name;
  private final String _textColor;
  private final String _backgroundColor;

  public ThemeMenuColorBean(String name, String textColor, String backgroundColor)
  {
    _name = name;
    _textColor = textColor;
    _backgroundColor = backgroundColor;
  }

  public String getName()
  {
    return _name;
  }

  public String getTextColor()
  {
    return _textColor;
  }

  public String getBackgroundColor()
  {
    return _backgroundColor;
  }
}
