package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.Module;

import java.util.Map;

/**
 * A module as the extension manager keeps it: its extension points and extensions, keyed by their
 * identifier within the module. The maps are live and changed by the manager.
 */
public interface ModuleDefinition extends Module
{
  Map<String, ExtensionPoint> getExtensionPoints();

  /**
   * Kept as ExtensionDefinition; Module.getExtension hands the same objects out as Extension.
   */
  Map<String, ExtensionDefinition> getExtensions();
}
