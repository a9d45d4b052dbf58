package blackboard.platform.batch;

/**
 * A row of a batch feed that was refused: its line number, the message and the line itself.
 */
public class BatchError
{
  /** Why the row was refused. */
  public enum ErrorType
  {
    /**
     * BatchOperation records every row failure as Processing.
     */
    ColHeaderMismatch, Processing
  }

  private final int _lineNumber;
  private final String _message;
  private final String[] _line;
  private final ErrorType _type;

  public BatchError(int lineNumber, String message, String[] line, ErrorType type)
  {
    _lineNumber = lineNumber;
    _message = message;
    _line = line;
    _type = type;
  }

  public int getLineNumber()
  {
    return _lineNumber;
  }

  public String getMessage()
  {
    return _message;
  }

  /**
   * Returns the array as held; BatchOperation passes a copy taken before the row was applied.
   */
  public String[] getLine()
  {
    return _line;
  }

  public ErrorType getType()
  {
    return _type;
  }
}
