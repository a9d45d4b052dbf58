package blackboard.data.message;

/**
 * Thrown when a course message, folder or attachment cannot be loaded.
 */
public class MessageLoadingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessageLoadingException( String msg )
  {
    super( msg );
  }

  public MessageLoadingException( Throwable cause )
  {
    super( cause );
  }

  public MessageLoadingException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
