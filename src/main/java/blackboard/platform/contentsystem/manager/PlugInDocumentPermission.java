package blackboard.platform.contentsystem.manager;

import java.security.BasicPermission;
import java.security.Permission;

/**
 * Plugin content system permissions are checked for every file access in the content system
 * from a REST call. The target name (name of the BasicPermission) is: "Vendor-Folder".
 */
public class PlugInDocumentPermission extends BasicPermission
{
  /** ALL_PLUGIN_TYPES key */
  private static final String ALL_PLUGIN_TYPES = "*";

  /**
   * Delegates to the base constructor.
   *
   * @param vendorId
   * @param folder
   */
  public PlugInDocumentPermission(String vendorId, String folder)
  {
    // The permission name is vendorId and folder joined by "-"; for example vendor "v1" and folder
    // "f" give "v1-f".
    super(vendorId + "-" + folder);
  }

  /**
   * Checks for implication of this permission base on the
   * target portion of vendor and folder "name".
   *
   * @param permPlugIn
   * @return boolean
   */
  public boolean implies(Permission permPlugIn)
  {
    // Only another PlugInDocumentPermission can be implied.
    if(!(permPlugIn instanceof PlugInDocumentPermission))
    {
      return false;
    }

    String pluginType = getName();
    // A permission named "*" implies every plug-in permission.
    if(pluginType.equals(ALL_PLUGIN_TYPES))
    {
      return true;
    }
    else
    {
      String anotherPlugInType = permPlugIn.getName();

      // Only a "*" permission implies a "*" request, so a specific name never grants the wildcard.
      if(anotherPlugInType.equals(ALL_PLUGIN_TYPES))
      {
        return false;
      }
      else
      {
        // Otherwise the names must match ignoring case, so "V1-F" implies "v1-f".
        return pluginType.equalsIgnoreCase(anotherPlugInType);
      }
    }
  }
}
