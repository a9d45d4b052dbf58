package blackboard.platform.security;

import java.security.Permission;

/**
 * One permission an extension asks for in its manifest, with the manifest's description.
 */
public class PluginPermissionDef
{
  /**
   * Every getter but getDescription dereferences this, so it must not be null.
   */
  private final Permission _permission;
  private final String _description;

  public PluginPermissionDef(Permission permission)
  {
    // Leaves the description null.
    this(permission, null);
  }

  public PluginPermissionDef(Permission permission, String description)
  {
    _permission = permission;
    _description = description;
  }

  public Permission getPermission()
  {
    return _permission;
  }

  /** The permission's class, as the manifest's type attribute names it. */
  public String getType()
  {
    return _permission.getClass().getName();
  }

  public String getName()
  {
    return _permission.getName();
  }

  public String getActions()
  {
    return _permission.getActions();
  }

  public String getDescription()
  {
    return _description;
  }
}
