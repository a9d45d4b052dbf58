package blackboard.platform.filesystem;

/**
 * Thrown when a file is to be attached from a course file area that is disabled; carries the path
 * of that area when known.
 */
public class DisabledContentAreaFileSystemException extends FileSystemException
{
  private static final long serialVersionUID = 1L;

  private final String _path;

  public DisabledContentAreaFileSystemException( String msg, String path )
  {
    super( msg );
    // The path may be null when unknown; getPath returns it just as given.
    _path = path;
  }

  /**
   * @return the path of the disabled area, or null
   */
  public String getPath()
  {
    return _path;
  }
}
