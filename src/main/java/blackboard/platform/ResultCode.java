/*
 * Fixed set of outcome codes, each holding an exit status plus a message and error that callers
 * may attach.
 */
package blackboard.platform;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public final class ResultCode
{
  /**
   * Exit statuses are 0, 1 and -1; toString maps these numbers back to the constant names.
   */
  public static final ResultCode SUCCESS               = new ResultCode(0);
  public static final ResultCode SUCCESS_WITH_ERRORS   = new ResultCode(1);
  public static final ResultCode FAILURE               = new ResultCode(-1);

  /**
   * The message and error are mutable fields on shared static instances, so a value set by one
   * caller stays visible to every other user of the same constant.
   */
  private String _message;
  private Throwable  _exc;
  private final int _iExitStatus;

  /**
   * Private so that only the predefined codes exist.
   */
  private ResultCode(int val)
  {
    _iExitStatus = val;
  }

  public void setError(Throwable val)
  {
    _exc = val;
  }

  public Throwable getError()
  {
    return _exc;
  }

  public void setMessage(String val)
  {
    _message = val;
  }

  public String getMessage()
  {
    return _message;
  }

  public int getExitStatus()
  {
    return _iExitStatus;
  }

  @Override
  public String toString()
  {
    switch(_iExitStatus)
    {
      case 0:
        return "SUCCESS";
      case 1:
        return "SUCCESS_WITH_ERRORS";
      case -1:
        return "FAILURE";
      default:
        return "UNKNOWN";
    }
  }

}
