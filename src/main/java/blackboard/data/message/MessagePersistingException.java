package blackboard.data.message;

/**
 * Thrown when a course message, folder or attachment cannot be saved.
 */
public class MessagePersistingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessagePersistingException( String msg )
  {
    super( msg );
  }

  public MessagePersistingException( Throwable cause )
  {
    super( cause );
  }

  public MessagePersistingException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
