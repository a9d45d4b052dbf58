package blackboard.portal.view.service;

import blackboard.platform.gate.service.AbstractToolsModuleManager;
import blackboard.util.StringUtil;

/**
 * Tools module manager for core Blackboard tools.
 */

public class CoreToolsModuleManager extends AbstractToolsModuleManager
{

  /**
   * Tells whether the tool with the given handle is to be left out of the
   * "My Blackboard Tools" section. Only the personal info tool is excluded.
   * 
   * @param internalHandle the internal handle of the tool
   * @return Boolean.TRUE for the personal info tool, null otherwise
   */
  @Override
  public Boolean shouldExcludeFromMyBbToolsSection(String internalHandle) {
    // Null rather than Boolean.FALSE is returned for every other handle, so callers must treat
    // null as "no opinion" and not unbox it directly.
    Boolean shouldExcludeFromMyBbToolsSection = null;
    
    // The constant comes first so a null handle simply compares unequal instead of failing.
    if (StringUtil.isEqual("my_inst_personal_info", internalHandle)) {
      shouldExcludeFromMyBbToolsSection = Boolean.TRUE;
    }
    
    return shouldExcludeFromMyBbToolsSection;
  }
}
