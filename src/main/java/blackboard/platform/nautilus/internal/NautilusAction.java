package blackboard.platform.nautilus.internal;

/**
 * An action a user can take on a notification of an event, named by a key and a resource key.
 */
public class NautilusAction
{
  /**
   * What carrying out the action does.
   */
  public enum ActionKind
  {
    /**
     * NAVIGATE is the only constant, so every action has this kind.
     */
    NAVIGATE
  }

  private final String _key;
  private final String _nameKey;
  private final ActionKind _kind;

  public NautilusAction( String key, String nameKey, ActionKind kind )
  {
    _key = key;
    _nameKey = nameKey;
    _kind = kind;
  }

  public String getActionKey()
  {
    return _key;
  }

  public String getNameKey()
  {
    return _nameKey;
  }

  public ActionKind getKind()
  {
    return _kind;
  }
}
