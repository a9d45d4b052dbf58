package blackboard.platform.filesystem;

import blackboard.platform.BbServiceException;
import blackboard.platform.api.PublicAPI;

/**
 * Thrown when a file or directory operation of the file system service or its file managers fails.
 */
@PublicAPI
public class FileSystemException extends BbServiceException
{
  /**
   * Kept fixed so serialized instances stay compatible while the fields do not change.
   */
  private static final long serialVersionUID = 1L;

  public FileSystemException( String msg )
  {
    super( msg );
  }

  public FileSystemException( Throwable cause )
  {
    super( cause );
  }

  public FileSystemException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
