package blackboard.platform.batch;

import blackboard.persist.Id;

/**
 * The outcome of one processed row of a batch feed: its message and, once the driver has set
 * them, the line and its number.
 */
public class BatchSuccess
{
  /**
   * Line number stays 0 and the line stays null until someone sets them; BatchOperation sets only
   * the number.
   */
  private String _message;
  private String[] _line;
  private int _lineNumber;
  private boolean _actuallyAnError;
  private boolean _isBatchEnrollment;
  private Id _affectedCourseId;

  public BatchSuccess(String message)
  {
    _message = message;
  }

  public String get_message()
  {
    return _message;
  }

  public String[] get_line()
  {
    return _line;
  }

  public void set_line(String[] line)
  {
    _line = line;
  }

  public int get_lineNumber()
  {
    return _lineNumber;
  }

  public void set_lineNumber(int lineNumber)
  {
    _lineNumber = lineNumber;
  }

  /** A row the helper reports as handled but that the driver must count as an error. */
  public boolean isActuallyAnError()
  {
    return _actuallyAnError;
  }

  public void setActuallyAnError(boolean actuallyAnError)
  {
    _actuallyAnError = actuallyAnError;
  }

  public boolean getIsBatchEnrollment()
  {
    return _isBatchEnrollment;
  }

  public void setIsBatchEnrollment(boolean isBatchEnrollment)
  {
    _isBatchEnrollment = isBatchEnrollment;
  }

  /** The course whose enrolments the row changed, for the post-enrolment event. */
  public Id getAffectedCourseId()
  {
    return _affectedCourseId;
  }

  public void setAffectedCourseId(Id affectedCourseId)
  {
    _affectedCourseId = affectedCourseId;
  }
}
