package blackboard.platform.module;

import blackboard.data.navigation.PaletteItemControl;
import blackboard.platform.gate.service.RegisteredToolsModuleTool;
import blackboard.platform.gate.service.ToolsModuleManager;
import blackboard.platform.gate.service.ToolsModuleManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges the Tools module and the registered Tools section into one deduplicated, filtered list
 * for MyBlackboard.
 */
public class ToolModuleAndSectionConsolidater
{

  /**
   *
   * Consolidates the given two lists into one for populating the "Tools" section of MyBlackboard.
   *
   * The ToolModule and ToolSection lists are merged into one list, without duplicates, leaving out
   * any tool that a ToolsModuleManager asks to exclude.
   *
   * @param toolControls the list of tools as configured in the "Tools" module on the "Tools"
   *          MyBlackboard system tab (and within the context of a portlet and user)
   * @param registeredTools the list of tools configured as a part of the "Tools" ToolSection
   * @return consolidated list of the two given lists, without duplicates
   */
  public List<ToolModuleAndSectionTool> buildMyBbToolSectionList(List<PaletteItemControl> toolControls, List<RegisteredToolsModuleTool> registeredTools)
  {
    // A HashSet is used, so the original order of the input lists is lost.
    Set<ToolModuleAndSectionTool> results = populateToolList(toolControls, registeredTools);

    // remove anything that should be excluded:
    List<ToolModuleAndSectionTool> filteredList = new ArrayList<ToolModuleAndSectionTool>();
    for (ToolModuleAndSectionTool result : results)
    {
      if (!shouldExcludeFromMyBbToolSection(result.getInternalHandle()))
      {
        filteredList.add(result);
      }
    }

    // Copies into a new list.
    return new ArrayList<ToolModuleAndSectionTool>(filteredList);
  }

  /**
   * Builds a set of objects created from toolControls and registeredTools but prevents duplicates
   *
   * @param toolControls the first set of tools
   * @param registeredTools the second set of tools
   * @return set containing non-duplicate tools created from toolControls and registeredTools
   */
  private Set<ToolModuleAndSectionTool> populateToolList(List<PaletteItemControl> toolControls, List<RegisteredToolsModuleTool> registeredTools)
  {
    Set<ToolModuleAndSectionTool> results = new HashSet<ToolModuleAndSectionTool>();

    // add all of toolControls
    for (PaletteItemControl pic : toolControls)
    {
      results.add(new ToolModuleAndSectionTool(pic));
    }

    // add registeredTools. URLs and Navigation Handles will not duplicate
    // because of the uniqueness filtering done by the Set.
    for (RegisteredToolsModuleTool toolSectionTool : registeredTools)
    {
      // Two tools count as the same when both internal handle and URL match; on a clash the entry
      // already added from toolControls is kept.
      results.add(new ToolModuleAndSectionTool(toolSectionTool));
    }
    return results;
  }

  /**
   * Consult the ToolsModuleManager List to determine if an internal handle should be excluded
   * from the my bb tools section.
   * 
   * @param internalHandle
   * @return - true if the internal handle should be excluded from the mybb tool section
   */
  private boolean shouldExcludeFromMyBbToolSection(String internalHandle)
  {
    // A tool without a handle cannot be checked against the managers, so it is always kept.
    if (internalHandle == null)
    {
      return false;
    }
    
    boolean exclude = false;
    
    // Exclude if any of the ToolsModuleManagers tell us to exclude it.
    Collection<ToolsModuleManager> mgrs = ToolsModuleManagerFactory.getToolsModuleManagers();
    
    for (ToolsModuleManager mgr : mgrs)
    {
      Boolean shouldExcludeFromMyBbToolsSection = mgr.shouldExcludeFromMyBbToolsSection(internalHandle);
      
      // A null answer from a manager counts as not excluding the tool.
      if (shouldExcludeFromMyBbToolsSection != null && shouldExcludeFromMyBbToolsSection)
      {
        exclude = true;
        break;
      }
    }

    return exclude;
  }
}
