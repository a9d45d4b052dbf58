package blackboard.data.navigation;

import java.net.URI;

/**
 * This object is designed to be used for shortcuts from the global navigation menu rail.
 */
public class GlobalNavMenuShortcut
{
  /**
   * Immutable value object; the constructor stores all four arguments as given, including null.
   */
  private final URI _uri;
  private final String _label;
  private final String _iconCssClass;
  private final String _toolId;

  /**
   * Creates a pre-filled shortcut object from the supplied data
   *
   * @param uri The action the shortcut performs when clicked.
   * @param label A short, human-readable title for display
   * @param iconCssClass The CSS class to render on the span element for visual purposes
   * @param toolId The ID of the tool associated with this shortcut
   */
  public GlobalNavMenuShortcut(URI uri, String label, String iconCssClass, String toolId)
  {
    _uri = uri;
    _label = label;
    _iconCssClass = iconCssClass;
    // May be null when no tool goes with the shortcut.
    _toolId = toolId;
  }

  /**
   * Returns the CSS class for the icon for this shortcut
   *
   * @return A CSS class for use when rendering the span element for display
   */
  public String getIconCssClass()
  {
    return _iconCssClass;
  }

  /**
   * Returns the URI for displaying this shortcut
   *
   * @return URI The uri for the shortcut to render on the global navigation menu
   */
  public URI getUri()
  {
    return _uri;
  }

  /**
   * Returns the human readable shortcut label
   *
   * @return String The human-readable shortcut label
   */
  public String getLabel()
  {
    return _label;
  }

  /**
   * A tool ID, if any is associated with this shortcut
   *
   * @return String The tool ID the shortcut is associated with, or null
   */
  public String getToolId()
  {
    return _toolId;
  }
}
