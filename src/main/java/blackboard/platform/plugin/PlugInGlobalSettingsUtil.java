package blackboard.platform.plugin;

import blackboard.data.registry.SystemRegistryUtil;

/**
 * Utility class used to get/set the various options exposed to the user
 * for the behavior of plug-ins on this Learn installation.
 *
 */
public class PlugInGlobalSettingsUtil
{
  private static final String SCHEMA_INSTALL_KEY = "plugin_schema_install";

  // Allowable settings
  public enum SchemaInstall {Allow, Prompt, Deny};

  /**
   * Sets a global (per-install) indication, whether plug-in database installs
   * are permitted, denied, or need to be prompted for.
   * @param setting
   */
  public static void setSchemaInstallSetting(SchemaInstall setting)
  {
    // Stored by enum name, so renaming a constant breaks values already saved.
    SystemRegistryUtil.setString(SCHEMA_INSTALL_KEY, setting.name());
  }

  /**
   * Returns the global (per-install) indication, whether plug-in database installs
   * are permitted, denied, or need to be prompted for.
   * @return The setting that indicates whether database installs are permitted, denied, or need to be prompted for.
   */
  public static SchemaInstall getSchemaInstallSetting()
  {
    SchemaInstall result = null;
    // Deny is used both when the key is absent and when its value is not a SchemaInstall name;
    // valueOf is case-sensitive.
    String value = SystemRegistryUtil.getString(SCHEMA_INSTALL_KEY, SchemaInstall.Deny.name());
    try
    {
      result = SchemaInstall.valueOf(value);
    }
    catch(IllegalArgumentException e)
    {
      // This should never happen unless something else has messed around with the
      // registry. If it does, we'll default to Deny.
      result = SchemaInstall.Deny;
    }
    return result;
  }
}
