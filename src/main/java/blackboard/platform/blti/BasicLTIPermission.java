package blackboard.platform.blti;

import java.security.BasicPermission;

/**
 * Permission to launch LTI tools on a host (name), with an optional action for the user data sent
 * (sendroles, sendname, sendemail, sendbatchuid).
 */
public class BasicLTIPermission extends BasicPermission
{
  private static final long serialVersionUID = 1L;

  private final String _actions;

  public BasicLTIPermission(String host, String actions)
  {
    super(host, actions);
    _actions = actions;
  }

  @Override
  public String getActions()
  {
    return null == _actions ? "" : _actions;
  }
}
