package blackboard.persist;

import java.security.BasicPermission;

/**
 * The permission to persist ("persist", "create", "modify", "delete") objects of a named kind.
 */
public class PersistPermission extends BasicPermission
{
  private static final long serialVersionUID = -8163470208612393811L;

  private final String _actions;

  public PersistPermission( String name, String actions )
  {
    super( name, actions );
    // BasicPermission drops the actions, so they are kept here for getActions; implies still
    // compares names only.
    _actions = actions;
  }

  @Override
  public String getActions()
  {
    return _actions;
  }
}
