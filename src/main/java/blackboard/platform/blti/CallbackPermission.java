package blackboard.platform.blti;

import java.security.BasicPermission;

/**
 * A permission that a tool provider may use when it calls back; the launch stores the encoded
 * form of each one the launching code holds.
 */
public class CallbackPermission extends BasicPermission
{
  private static final long serialVersionUID = 1L;

  private final String _actions;

  public CallbackPermission(String name, String actions)
  {
    // BasicPermission ignores the actions argument and its getActions returns an empty string. The
    // actions are kept here so they can be encoded.
    super(name, actions);
    _actions = actions;
  }

  @Override
  public String getActions()
  {
    // Null actions read as empty, so encodePermission gives "name:" rather than "name:null".
    return null == _actions ? "" : _actions;
  }

  /**
   * "name:actions", the form kept with the provider credential.
   */
  public static String encodePermission(CallbackPermission perm)
  {
    // For example, name "grades" with actions "read" gives "grades:read".
    return perm.getName() + ":" + perm.getActions();
  }
}
