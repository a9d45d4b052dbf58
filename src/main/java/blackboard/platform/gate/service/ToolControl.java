package blackboard.platform.gate.service;

import blackboard.persist.Id;

import java.util.List;

/**
 * Control for accessing registered tools.
 *
 */
public interface ToolControl {

    /**
     * Gets registered tools collection.
     *
     * @param enabledOnly   if true only enabled tools are returned
     * @param userId        used for filtering access to tools
     * @return collection of registered tools
     */
    List<PluginTool> getRegisteredTools(boolean enabledOnly, Id userId);

    /**
     * Gets the specified registered tool
     *
     * @param pluginSource  the plugin ID
     * @param toolId the tool ID
     * @return PluginTool
     */
    PluginTool getRegisteredTool(String pluginSource, String toolId);
}
