package blackboard.platform.impl.services.task;

/**
 * Thrown when a scheduled task cannot be created, initialised or registered.
 */
public class TaskException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Keeps the cause so the original failure stays in the stack trace.
   */
  public TaskException( String msg, Throwable cause )
  {
    super( msg, cause );
  }

  public TaskException( Throwable cause )
  {
    super( cause );
  }
}
