package blackboard.platform.course.recycle.impl;

/**
 * Clears what one course component owns when the course is recycled.
 */
public interface RecycleHandler
{
  public String getName();

  /**
   * Reports failure by throwing RecycleException with a message for the user.
   */
  public void execute() throws RecycleException;
}
