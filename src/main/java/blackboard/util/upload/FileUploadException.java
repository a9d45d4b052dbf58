package blackboard.util.upload;

import java.io.IOException;

/**
 * This is a top level exception for any exceptions that occur while trying to handle file uploads.
 *
 */
public class FileUploadException extends IOException 
{
  /**
   * Constructor
   *
   * @param msg message
   */
  public FileUploadException(String msg)
  {
    // Extends IOException so upload failures travel through existing I/O error handling.
    super(msg);
  }
}
