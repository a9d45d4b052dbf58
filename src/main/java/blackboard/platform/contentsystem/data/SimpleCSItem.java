package blackboard.platform.contentsystem.data;

/**
 * A content system item as listed: its path and display name.
 */
public class SimpleCSItem
{
  /**
   * Both fields stay null until set, and neither setter checks its argument.
   */
  private String _path;
  private String _name;

  public String getPath()
  {
    return _path;
  }

  public void setPath(String path)
  {
    _path = path;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }
}
