/*
 * Pairs an integer code with the text that toString returns; the five shared constants use codes 0
 * to 4.
 */
package blackboard.platform;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public class StatusCode
{
  public static final StatusCode AWAITING_INIT = new StatusCode(0, "AWAITING_INIT");
  public static final StatusCode INITIALIZING  = new StatusCode(1, "INITIALIZING");
  public static final StatusCode OPERATING     = new StatusCode(2, "OPERATING");
  public static final StatusCode ABORTING      = new StatusCode(3, "ABORTING");
  public static final StatusCode EXITED        = new StatusCode(4, "EXITED");

  private final int _sCode;
  private final String _extString;

  /**
   * The constructor is public, so codes beyond the constants can exist, and since equals is not
   * overridden, two instances with the same code are not equal.
   */
  public StatusCode(int val, String sVal)
  {
    _sCode = val;
    _extString = sVal;
  }

  public int getIntValue()
  {
    return _sCode;
  }

  /**
   * @return a String representation of the StatusCode.
   */
  @Override
  public String toString()
  {
    return _extString;
  }
}
