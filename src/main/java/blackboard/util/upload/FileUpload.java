package blackboard.util.upload;

import java.io.File;

/**
 * A file a user uploaded, wherever it came from.
 */
public class FileUpload
{
  /**
   * Holds the file as the source gave it; nothing is copied here.
   */
  private final File _file;

  public FileUpload( File file )
  {
    _file = file;
  }

  public File getFile()
  {
    return _file;
  }
}
