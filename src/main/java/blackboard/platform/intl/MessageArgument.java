package blackboard.platform.intl;

/**
 * A value for a named argument of a bundle message, with how it is formatted.
 */
public class MessageArgument
{
  /**
   * STRING is the only type: the value is handed to the message as it is.
   */
  public enum Type
  {
    /** Formatted as plain text: <code>{n}</code> */
    STRING
  }

  private final Object _value;
  private final Type _type;

  public MessageArgument( Object value, Type type )
  {
    _value = value;
    _type = type;
  }

  public Object getValue()
  {
    return _value;
  }

  public Type getType()
  {
    return _type;
  }
}
