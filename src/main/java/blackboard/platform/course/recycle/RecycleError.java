package blackboard.platform.course.recycle;

/**
 * A failure of one part of a course recycle; the other parts still run.
 */
public interface RecycleError
{
  /**
   * The localized message to show the user.
   */
  public String getMessage();

  /**
   * The failure behind the message; this type is not itself a Throwable.
   */
  public Throwable getCause();
}
