package blackboard.platform.course.recycle.impl;

/**
 * Thrown by a recycle handler with a message fit for the user.
 */
public class RecycleException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked, so callers of RecycleHandler.execute must catch or declare it.
   */
  public RecycleException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
