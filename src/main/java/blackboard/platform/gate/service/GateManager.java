package blackboard.platform.gate.service;

import blackboard.base.IFactory;
import blackboard.persist.Id;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.gate.Plugin;

import java.util.Collection;

/**
 * Gate is responsible for initializing, administering and managing Tabs, Modules
 * and Portlets.
 */
public interface GateManager 
{

	/**
	 * The Extension extension point identifier for GateManager implementations
	 */
	public static final String EXTENSION_POINT = "blackboard.platform.gateManager";

	/**
	 * The factory for obtaining the current GateManager
	 */
	public static final IFactory<GateManager> Factory =
		ExtensionIFactory.getFactory(
			GateManager.class,
			EXTENSION_POINT,
			true);

	/**
	 * Get all plugins registered with this manager
	 * @return the collection of plugins
	 */
	public Collection<Plugin> getPlugins();

	/**
	 * Get the collection of all tools registered with this gate manager
	 * @return the collection of tools
	 */
	public Collection<PluginTool> getTools();

    /**
     * Gets the collection of tools that are available to the user
     * @param userId
     * @return the collection of tools
     */
    public Collection<PluginTool> getAvailableTools(Id userId);

	/**
	 * Get the control for normal view/modify/update usage
	 * @return the control
	 */
	public ToolControl getToolControl();


    /**
     * Gets the overview control
     * @return the overview control
     */
    public OverviewControl getOverviewControl();


	/**
	 * Gets the administration control
     * @return the administration control
     */
    public AdministrationControl getAdministrationControl();


    /**
     * Get the tool activity refresh frequency
     * 
     * @return long representation
     */
    public long getToolActivityRefreshFrequency();
}
