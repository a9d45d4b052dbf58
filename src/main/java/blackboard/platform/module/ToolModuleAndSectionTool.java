package blackboard.platform.module;

import blackboard.data.navigation.PaletteItemControl;
import blackboard.platform.gate.service.RegisteredToolsModuleTool;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.StringUtil;

/**
 * This class is used to facilitate the consolidation of tool modules and registered tool section tools.
 * The url, title and navigation handle are all that is needed to build links and avoid duplicates.
 *
 */
public class ToolModuleAndSectionTool
{
  private String _url;
  private String _title;
  private String _internalHandle;

  /**
   * Constructor for tools from PaletteItemControl objects
   * 
   * @param pic PaletteItemControl object representing a tool module tool
   */
  public ToolModuleAndSectionTool(PaletteItemControl pic)
  {
    _url = pic.getUrl();
    _title = pic.getLabel();
    // Throws if the control has no palette item.
    _internalHandle = pic.getPaletteItem().getNavigationItemHandle();

  }

  /**
   * Constructor for tools from the RegisteredToolsModuleTool objects
   *
   * @param toolSectionTool registered tool module tool object
   */
  public ToolModuleAndSectionTool(RegisteredToolsModuleTool toolSectionTool)
  {
    _url = toolSectionTool.getUrl();
    _title = toolSectionTool.getTitle();
    _internalHandle = toolSectionTool.getHandle();
  }

  /**
   * @return the url
   */
  public String getUrl()
  {
    return _url;
  }

  /**
   * @return the url as the default tab url of the frameset.
   */
  public String getUrlForFrameset()
  {
    return FramesetUtil.getDefaultTabUrl(_url);
  }

  /**
   * @return the title
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * @return the internalHandle
   */
  public String getInternalHandle()
  {
    return _internalHandle;
  }

  /**
   * Empty and null values both contribute zero, in line with equals as long as StringUtil.isEqual
   * treats them the same.
   */
  @Override
  public int hashCode()
  {
    int hashCode = 31;
    hashCode += StringUtil.notEmpty(_url) ? _url.hashCode() : 0;
    hashCode += StringUtil.notEmpty(_internalHandle) ? _internalHandle.hashCode() : 0;

    return hashCode;

  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    ToolModuleAndSectionTool otherTool = (ToolModuleAndSectionTool) obj;
    // Title is ignored, so the same tool under two labels counts as one and only the first one
    // added is kept.
    return StringUtil.isEqual(_internalHandle, otherTool._internalHandle) && StringUtil.isEqual(_url, otherTool._url);
  }

}
