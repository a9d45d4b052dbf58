package blackboard.platform.validation;

/**
 * Thrown by a constraint handler when a value breaks its constraint; carries the message key, its bundle and the
 * message parameters.
 */
public class ConstraintViolationException extends Exception
{
  private static final long serialVersionUID = -3296283719457622117L;

  private final String _bundle;
  private final Object[] _params;

  /**
   * The message is a bundle key, and an empty bundle means no translation. The params array is
   * stored as passed, without copying.
   */
  public ConstraintViolationException( String bundle, String message, Object... params )
  {
    super( message );
    _bundle = bundle;
    _params = params;
  }

  public String getBundle()
  {
    return _bundle;
  }

  public Object[] getMessageParams()
  {
    return _params;
  }
}
