package blackboard.platform.gate.service;

import java.util.Collection;

/**
 * A static class for obtaining a collection of available plugin mgr. extension implementers
 * for tool modules.
 * 
 */
public class ToolsModuleManagerFactory
{
  /**
   * Static access only; no instances.
   */
  private ToolsModuleManagerFactory() {};
  
  /**
   * Get the collection of tools module manager extensions
   * 
   * @return tools module manager extensions collection
   */
  public static Collection<ToolsModuleManager> getToolsModuleManagers()
  {
    // Delegates directly to the multi-factory, so every registered extension for the point is
    // returned.
    return ToolsModuleManager.Factory.getInstances();
  }
}
