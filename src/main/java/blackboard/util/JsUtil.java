package blackboard.util;

/**
 * 9007199254740992 is 2^53. Beyond it a JavaScript Number cannot hold every integer, so distinct
 * larger sort values may compare equal in the browser.
 */
public class JsUtil {
  /**
   * The max value to use when sorting, this is the max value JS Number values support.
   * This is NOT an enforced maximum for the sort index values.
   */
  public static final Long LONG_MAX_VALUE = 9007199254740992L;

}
