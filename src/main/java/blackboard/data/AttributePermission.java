package blackboard.data;

import java.security.BasicPermission;

/**
 * The permission to read ("get") or change ("set") a protected group of attributes, such as "User.AuthInfo".
 */
public class AttributePermission extends BasicPermission
{
  private static final long serialVersionUID = 3190457815437204637L;

  private final String _actions;

  public AttributePermission( String name, String actions )
  {
    // BasicPermission returns an empty action string, so the actions are kept here for getActions.
    super( name, actions );
    _actions = actions;
  }

  @Override
  public String getActions()
  {
    return _actions;
  }
}
