package blackboard.platform.plugin;

import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleType;

/**
 * An extension point that allows overriding the default 
 * plugin module access logic.  Each implementation must determine
 * if the given plugin module should be hidden from the user for
 * any number of reasons.
 *
 */
public interface PlugInModuleFilter 
{
  String EXTENSION_POINT = "blackboard.platform.pluginModuleFilter";

  /**
   * Allows customizations to decide if the plugin module should be hidden 
   * from the user.
   * <br>
   * This method is only to be called should the plugin module be a part
   * of an installed and available plugin.
   * <br>
   * This returns the opposite of the default behavior in that it determines
   * if the module should be hidden.  If the method returns <strong>true</strong>,
   * then the plugin module should be hidden.  If <strong>false</strong> is returned,
   * then the module should be visible according to the default behavior.
   * 
   * @param context the current user's module context.
   * @param module the plugin module.
   * @param type the module's type.
   * @return <strong>true</strong> if the module should be hidden.
   */
  boolean shouldHideModule(ModuleLayout context, Module module, ModuleType type);
}
