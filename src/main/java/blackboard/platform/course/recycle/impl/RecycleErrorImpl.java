/*
 * Holds a recycle error's message and cause exactly as given to the constructor; both fields are
 * final, so an instance never changes once built.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.platform.course.recycle.RecycleError;

public class RecycleErrorImpl implements RecycleError
{
  private final String _message;
  private final Throwable _cause;

  public RecycleErrorImpl(String message, Throwable cause)
  {
    _message = message;
    _cause = cause;
  }

  @Override
  public String getMessage()
  {
    return _message;
  }

  @Override
  public Throwable getCause()
  {
    return _cause;
  }
}
