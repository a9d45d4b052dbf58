package blackboard.platform.rest.content;

/**
 * A content item that a content handler refuses or fails to save.
 */
public class ContentHandlerException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Lets callers tell a refused item from a failed save without reading the message.
   */
  public enum ExceptionType
  {
    ValidationError, PersistenceError
  }

  private final ExceptionType _type;

  public ContentHandlerException(String message, ExceptionType type)
  {
    super(message);
    // The type is not checked; null is stored as given.
    _type = type;
  }

  public ContentHandlerException(String message, Throwable cause, ExceptionType type)
  {
    super(message, cause);
    _type = type;
  }

  public ExceptionType getType()
  {
    return _type;
  }
}
