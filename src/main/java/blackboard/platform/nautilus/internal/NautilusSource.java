package blackboard.platform.nautilus.internal;

import blackboard.data.navigation.CourseNavigationApplicationType;

/**
 * The kind of item a discoverable module reports on (its source type), the resource key of its
 * name and the course tool it belongs to.
 */
public class NautilusSource
{
  private final String _type;
  private final String _nameKey;
  private final CourseNavigationApplicationType _parentTool;

  public NautilusSource( String type, String nameKey, CourseNavigationApplicationType parentTool )
  {
    _type = type;
    _nameKey = nameKey;
    _parentTool = parentTool;
  }

  public String getType()
  {
    return _type;
  }

  public String getNameKey()
  {
    return _nameKey;
  }

  public CourseNavigationApplicationType getParentTool()
  {
    return _parentTool;
  }

  /**
   * Prints only the source type, so logs and string joins show neither the name key nor the tool.
   */
  @Override
  public String toString()
  {
    return _type;
  }
}
