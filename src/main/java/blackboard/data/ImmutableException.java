package blackboard.data;

import blackboard.platform.api.PublicAPI;

/**
 * Immutable object state exception.
 *
 */
@PublicAPI
public class ImmutableException extends RuntimeException
{
  private static final String EXCEP_STR = "An immutable object can not be modified";

  /**
   * creates an immutable exception.
   */
  public ImmutableException()
  {
    // Message reads "An immutable object can not be modified."
    super(EXCEP_STR + ".");
  }

  /**
   * creates an immutable exception with a custom string.
   * @param str the string to add to the exception
   */
  public ImmutableException(String str)
  {
    // The custom text is put in brackets inside the fixed message.
    super (EXCEP_STR + " [" + str + "].");
  }
}
