package blackboard.platform.reporting.service;

/**
 * A report package that cannot be imported; the message is a key of the "reporting" bundle,
 * followed by its argument when there is one.
 */
public class ImportValidationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ImportValidationException(String messageKey)
  {
    super(messageKey);
  }

  /**
   * The message is the key, a colon, a space, then the argument; a null arg becomes the text
   * "null".
   */
  public ImportValidationException(String messageKey, String arg)
  {
    super(messageKey + ": " + arg);
  }

  /**
   * The message holds the key alone; the cause carries the underlying failure.
   */
  public ImportValidationException(String messageKey, Throwable cause)
  {
    super(messageKey, cause);
  }
}
