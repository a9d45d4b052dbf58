/*
 * Holder for a tool's display settings: a localizable name, a plain-string description, an icon
 * URI and an integer position. All four are final fields, set once by the constructor and only
 * read afterwards.
 */
package blackboard.platform.gate;

import blackboard.platform.rest.receipt.LocalizableMessage;

/**
 * How a tool is shown: its name, description, icon and position.
 */
public class ToolDisplayProfile
{
  private final LocalizableMessage _name;
  private final String _description;
  private final String _iconUri;
  private final int _position;

  public ToolDisplayProfile(LocalizableMessage name, String description, String iconUri, int position)
  {
    _name = name;
    _description = description;
    _iconUri = iconUri;
    _position = position;
  }

  public LocalizableMessage getName()
  {
    return _name;
  }

  public String getDescription()
  {
    return _description;
  }

  public String getIconUri()
  {
    return _iconUri;
  }

  public int getPosition()
  {
    return _position;
  }
}
