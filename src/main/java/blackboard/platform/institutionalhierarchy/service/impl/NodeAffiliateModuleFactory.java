package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The NodeAffiliateModuleFactory loads the registered NodeAffiliateModules from the extension
 * registry and provides lookup of the modules.
 * 
 */

public class NodeAffiliateModuleFactory
{

  /**
   * _modulesList and _modulesMap are filled together by initialize(), so either field being null
   * means neither has been loaded yet.
   */
  private static volatile Collection<NodeAffiliateModule<?>> _modulesList = null;
  private static volatile Map<String, NodeAffiliateModule<?>> _modulesMap = null;

  /**
   * Retrieves the list of registered node affiliate modules. The result is cached.
   */

  public static Collection<NodeAffiliateModule<?>> getAffiliateModules()
  {
    if (_modulesList == null)
    {
      initialize();
    }
    return _modulesList;
  }

  /**
   * Retrieves the NodeAffiliateModule for the given AffiliateTypeIdentifier.
   */
  public static NodeAffiliateModule<?> getAffiliateModule(String moduleIdentifier)
  {
    if (_modulesMap == null)
    {
      initialize();
    }
    // Returns null for an identifier no registered module reports. If two modules report the same
    // identifier, the map keeps the later one while the list keeps both.
    return _modulesMap.get(moduleIdentifier);
  }

  /**
   * Each call reloads both fields from the extension registry and replaces what was there.
   */
  private static void initialize()
  {
    // get the registered extensions using extension registry
    Collection<NodeAffiliateModule<?>> modulesList = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.nodeAffiliateModule");

    Map<String, NodeAffiliateModule<?>> modulesMap = new HashMap<String, NodeAffiliateModule<?>>();
    for (NodeAffiliateModule<?> module : modulesList)
    {
      modulesMap.put(module.getAffiliateTypeIdentifier(), module);
    }
    _modulesMap = modulesMap;
    _modulesList = modulesList;
  }
}
