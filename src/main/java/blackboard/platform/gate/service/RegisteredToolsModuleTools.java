package blackboard.platform.gate.service;

import java.util.ArrayList;
import java.util.List;

/**
 * A util factory class for getting tools registered by extensions onto the tools module.
 * 
 */
public class RegisteredToolsModuleTools
{
  private RegisteredToolsModuleTools() {}
  
  /**
   * Get a list of custom tools that have been registered by any extensions defined for    
   * the {@link ToolsModuleManager#EXTENSION_POINT} extension point
   * 
   * @return a list of custom RegisteredToolsModuleTool objects
   */
  public static List<RegisteredToolsModuleTool> getRegisteredToolsModuleTools()
  {
    List<RegisteredToolsModuleTool> list = new ArrayList<RegisteredToolsModuleTool>();
    // Managers that return no tool are skipped, so the list may be empty but never holds null.
    for(ToolsModuleManager mgr : ToolsModuleManager.Factory.getInstances())
    {
      // getRegisteredToolsModuleTool is called twice; an implementation returning a fresh object
      // or a changing value each call could add a different result than the one checked.
      if(mgr.getRegisteredToolsModuleTool() != null)
      {
        list.add(mgr.getRegisteredToolsModuleTool());
      }
    }
    return list;
  }
}
