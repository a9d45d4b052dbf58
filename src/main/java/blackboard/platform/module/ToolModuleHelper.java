package blackboard.platform.module;

import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.PaletteItem;
import blackboard.data.navigation.PaletteItemControl;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.gate.service.RegisteredToolsModuleTool;
import blackboard.platform.gate.service.RegisteredToolsModuleTools;
import blackboard.platform.gate.service.ToolsModuleManager;
import blackboard.platform.gate.service.ToolsModuleManagerFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class used to determine tools for My Bb Tools Module.
 *
 */
public class ToolModuleHelper
{

  /**
   * Return true if tool with this internal handle is allowed to be
   * viewed on the My Bb Tools Module.
   * This is done by asking each ToolsModuleManager whether the internal
   * handle should be excluded. Different from the user-based tool access check
   * on the palette item in that this is considering tools that are
   * potentially not in the original list of tools for the user.
   *
   * @param internalHandle
   * @return boolean
   */
  public boolean toolSectionAllowsViewingToolOnToolModule(String internalHandle)
  {
    // An empty or null handle skips the manager check and counts as viewable.
    if (StringUtil.isEmpty(internalHandle)) return true;

    boolean include = true;
    Collection<ToolsModuleManager> mgrs = ToolsModuleManagerFactory.getToolsModuleManagers();
    for (ToolsModuleManager mgr : mgrs)
    {
      Boolean shouldExcludeFromMyInstitutionToolsModule = mgr.shouldExcludeFromMyInstitutionToolsModule(internalHandle);
      // A null answer means the manager has no opinion and does not exclude; one true answer from
      // any manager is enough to exclude, so the rest are not asked.
      if (shouldExcludeFromMyInstitutionToolsModule != null && shouldExcludeFromMyInstitutionToolsModule)
      {
        include = false;
        break;
      }
    }

    return include;
  }

  /**
   * Return true if PaletteItemControl is allowed to be viewed on the My Bb Tools Module.
   * This is a combination of checking that the user has permission to this tool and
   * filtering specific tools by product.
   *
   * @param request
   * @param pic
   * @return boolean
   */
  public boolean toolModuleAllowsViewingTool(HttpServletRequest request, PaletteItemControl pic)
  {
    // Access is checked first; the filter runs only for tools the user can reach, so its database
    // lookup is skipped for the rest.
    return userHasAccess(request, pic) && !filterPaletteItem(pic.getPaletteItem());
  }

  /**
   * Get the consolidated list of Tools section tools for My Bb Tools Module.
   *
   * @param request
   * @return List<ToolModuleAndSectionTool>
   * @throws Exception
   */
  public List<ToolModuleAndSectionTool> getMyBbToolSectionTools(HttpServletRequest request)
      throws Exception
  {
    // Both lists are filtered before merging, so the consolidater only ever sees tools that passed
    // their own visibility rules.
    List<PaletteItemControl> filteredToolModuleList = getVisibleToolModuleTools(request);
    List<RegisteredToolsModuleTool> filteredTools = getVisibleMyBbSectionRegisteredTools();

    // merge tools from Tools section with Tool Module to get consolidated list
    List<ToolModuleAndSectionTool> tools = new ToolModuleAndSectionConsolidater()
        .buildMyBbToolSectionList(filteredToolModuleList, filteredTools);
    return tools;
  }

  /**
   * Get the list of RegisteredToolsModuleTool objects from Tools section that should be visible.
   * Filtering based on whether any ToolsModuleManager excludes the tool's handle.
   *
   * @return List<RegisteredToolsModuleTool>
   */
  private List<RegisteredToolsModuleTool> getVisibleMyBbSectionRegisteredTools()
  {
    List<RegisteredToolsModuleTool> filteredTools = new ArrayList<RegisteredToolsModuleTool>();
    List<RegisteredToolsModuleTool> toolSectionList = RegisteredToolsModuleTools.getRegisteredToolsModuleTools();
    for (RegisteredToolsModuleTool sectionTool : toolSectionList)
    {
      if (includeRegisteredToolOnToolsModule(sectionTool.getHandle()))
      {
        filteredTools.add(sectionTool);
      }
    }
    return filteredTools;
  }

  /**
   * Return whether a registered tool with the given handle can be included on the My Bb Tools Module.
   * 
   * @param handle
   *          The handle.
   * @return True if the registered tool can be included on the Tools Module.
   */
  private boolean includeRegisteredToolOnToolsModule(String handle)
  {
    // Same rule as toolSectionAllowsViewingToolOnToolModule but with no empty-handle shortcut, so
    // an empty handle is passed to every manager.
    boolean includeTool = true;
    Collection<ToolsModuleManager> mgrs = ToolsModuleManagerFactory.getToolsModuleManagers();
    for (ToolsModuleManager mgr : mgrs)
    {
      Boolean shouldExcludeFromMyInstitutionToolsModule = mgr.shouldExcludeFromMyInstitutionToolsModule(handle);
      if (shouldExcludeFromMyInstitutionToolsModule != null && shouldExcludeFromMyInstitutionToolsModule)
      {
        includeTool = false;
        break;
      }
    }
    return includeTool;
  }

  /**
   * Get the list of PaletteItemControl objects that belong on the Tools Module,
   * filtered to those the user may view.
   *
   * @param request
   * @return List<PaletteItemControl>
   * @throws Exception
   */
  private List<PaletteItemControl> getVisibleToolModuleTools(HttpServletRequest request)
      throws Exception
  {
    // Only palette items of the "tools" palette are considered here.
    List<PaletteItemControl> picList = PaletteItemControl.getPaletteItemControlList("tools");
    List<PaletteItemControl> filteredToolModuleList = filterToolModuleList(request, picList);
    return filteredToolModuleList;
  }

  /**
   * Filter the given list of PaletteItemControl objects associated to the tool module
   * by whether the user has access or whether the tool should be filtered and removed.
   *
   * @param request
   * @param picList
   * @return List<PaletteItemControl>
   * @throws Exception
   */
  private List<PaletteItemControl> filterToolModuleList(HttpServletRequest request, List<PaletteItemControl> picList)
      throws Exception
  {
    List<PaletteItemControl> filteredPaletteItemList = new ArrayList<PaletteItemControl>();
    // Order of the palette list is kept; items failing the check are dropped, not reordered.
    for (PaletteItemControl pic : picList)
    {
      if (toolModuleAllowsViewingTool(request, pic))
      {
        filteredPaletteItemList.add(pic);
      }

    }
    return filteredPaletteItemList;
  }

  /**
   * Return true if user has access to this tool specifically based on
   * being able to see it on the palette and having access to it.
   *
   * @param request
   * @param pic
   * @return boolean
   */
  private static boolean userHasAccess(HttpServletRequest request, PaletteItemControl pic)
  {
    // Availability is tested before the per-user check, so an unavailable item is hidden whatever
    // the user's rights.
    return (pic.isAvailable() && pic.userHasAccess(request));
  }

  /**
   * Return true if the application of the navigation item behind this palette item
   * needs to be filtered and removed from the Tools Module.
   *
   * @param pi
   * @return boolean
   */
  private static boolean filterPaletteItem(PaletteItem pi)
  {
    // only application palette items are filtered
    if (pi.getType() != PaletteItem.Type.APPLICATION) return false;

    // get the application name for this NavigationItem
    try
    {
      // A failed load is caught below and treated as not filtered, so the tool stays visible
      // rather than failing the whole list.
      NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(pi.getNavigationItemHandle());
      // A navigation item with no application name is never filtered.
      if (StringUtil.notEmpty(ni.getApplication()))
      {
        return NavigationApplicationUtil.filterNavigationApplication(ni.getApplication());
      }
    }
    catch (PersistenceException e)
    {
      // Lookup errors keep the item on the module instead of removing it.
      return false;
    }

    return false;
  }

}
