package blackboard.platform.context;

/**
 * One key and the object a context handler resolved for it.
 */
public class ContextEntry
{
  /**
   * Both fields are final and set once; the constructor accepts null for either.
   */
  private final String _string;
  private final Object _object;

  public ContextEntry( String string, Object object )
  {
    _string = string;
    _object = object;
  }

  public String getString()
  {
    return _string;
  }

  public Object getObject()
  {
    return _object;
  }
}
