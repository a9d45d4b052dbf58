/*
 * An unchecked exception for file attachment failures, with constructors that pass a message and
 * cause straight to RuntimeException.
 */
package blackboard.platform.rest.file.attachment;

public class FileAttachmentsRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public FileAttachmentsRuntimeException()
  {
  }

  public FileAttachmentsRuntimeException(String message)
  {
    super(message);
  }

  public FileAttachmentsRuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
