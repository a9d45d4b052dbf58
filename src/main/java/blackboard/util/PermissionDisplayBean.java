package blackboard.util;

import blackboard.persist.PersistPermission;
import blackboard.platform.security.PermissionParser;
import blackboard.platform.security.PluginPermissionDef;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.Permissions;
import java.util.List;

/**
 * Backs one permission row, showing a check icon for each of read, create, modify and delete that
 * the granted set implies.
 */
public class PermissionDisplayBean
{
  /**
   * The readable/displayable name of the permission.
   */
  String          _name;

  /**
   * The class of the permission to display
   */
  Class<? extends Permission> _permClass;

  /**
   * The granted permissions for the permission set
   * Related to <code>_name</code>
   */
  Permissions     _perms;

  PermissionDisplayUtil _util;

  Permission[]    _permCheck;

  boolean         _doCheck;
  
  // holds list of comments and any logic related to permission logic.
  final PluginPermissionDef _permDef;

  // Images for docs
  static final String       CHECK_ICON     = "<bbNG:image SRC=\"/images/ci/icons/check.gif\">";
  /**
   * Every permission class used here needs a public (String, String) constructor taking the name
   * and the action.
   */
  static Class<?>[]         _constructorArgs = { String.class, String.class };

  static Class<PersistPermission> persistPermClass = PersistPermission.class;

  /**
   * Create the permissions display bean
   * 
   * @param permName
   *            The name of the permission
   * @param permClass
   *            The class object reference for the permissions subclass
   * @param perms
   *            The collection of permissions instances which has been granted
   * @param util
   *            The util object that performed this constructor
   * @param permDef
   *            permission as provided based on xml. can provide <code>null</code> and it will be
   *            replaced by a <code>PluginPermissionDef</code> for the first checked permission
   * @throws Exception
   */
  public PermissionDisplayBean(String permName, Class<? extends Permission> permClass, List<PluginPermissionDef> perms, PermissionDisplayUtil util, PluginPermissionDef permDef) throws Exception
  {
    _name = permName;
    _permClass = permClass;
    _perms = PermissionParser.toPermissions(perms);
    _util = util;

    // A class without that constructor makes this throw NoSuchMethodException out of the bean
    // constructor.
    Constructor<?> permissionConstructor = permClass.getConstructor(_constructorArgs);

    // The slots are 0 read or get, 1 create, 2 modify and 3 delete; the getters read them by these
    // indexes.
    _permCheck = new Permission[4];

    // Taken when PersistPermission is assignable to permClass, meaning permClass is
    // PersistPermission or one of its supertypes.
    if (permClass.isAssignableFrom(persistPermClass))
    {
      _doCheck = false;
      fillPersistPermissions(permName, permissionConstructor);
    }
    else
    {
      _doCheck = true;
      fillAttributePermissions(permName, permissionConstructor);
    }             
    
    // create default if permDef is null
    _permDef = permDef == null ? new PluginPermissionDef(_permCheck[0]) : permDef;
  }

  public String getName()
  {
    // The displayed name comes from slot 0 through the util, not from _name.
    return _util.getPermissionName(_permCheck[0]);
  }

  public String getHasRead()
  {
    // If doCheck then a read permission is not inferred, so we will check for
    // it directly. If !doCheck then the presence of a granted permission
    // infers read permission, so we will display accordingly.
    if (_doCheck && (!_perms.implies(_permCheck[0])))
    {
      return "";
    }
    else
    {
      return CHECK_ICON;
    }
  }

  public String getHasCreate()
  {
    return _perms.implies(_permCheck[0x01]) ? CHECK_ICON : "";
  }

  public String getHasModify()
  {
    return _perms.implies(_permCheck[0x02]) ? CHECK_ICON : "";
  }

  public String getHasDelete()
  {
    return _perms.implies(_permCheck[0x03]) ? CHECK_ICON : "";
  }

  public String getComments()
  {
    return _util.getPermissionDescription(_permDef);
  }

  private void fillPersistPermissions(String permName, Constructor<?> permissionConstructor) throws Exception
  {
    _permCheck[0] = (Permission) permissionConstructor.newInstance(permName, "read");
    _permCheck[1] = (Permission) permissionConstructor.newInstance(permName, "create");
    _permCheck[2] = (Permission) permissionConstructor.newInstance(permName, "modify");
    _permCheck[3] = (Permission) permissionConstructor.newInstance(permName, "delete");
  }

  /**
   * Attribute permissions only have get and set, so create, modify and delete all check "set" and
   * always show the same mark.
   */
  private void fillAttributePermissions(String permName, Constructor<?> permissionConstructor) throws Exception
  {
    _permCheck[0] = (Permission) permissionConstructor.newInstance(permName, "get");
    _permCheck[1] = (Permission) permissionConstructor.newInstance(permName, "set");
    _permCheck[2] = (Permission) permissionConstructor.newInstance(permName, "set");
    _permCheck[3] = (Permission) permissionConstructor.newInstance(permName, "set");
  }

}
