package blackboard.platform.dataintegration.framework;

import blackboard.persist.Id;

import java.util.List;

/**
 * Keeps the data integration handlers that plug-ins install, with their custom links.
 */
public interface DataIntegrationHandlerManager
{
  /** Saves the handler and replaces its custom links by these (null: none). */
  public void saveHandlerAndCustomLinks(DataIntegrationHandler handler, List<DataIntegrationHandlerLink> customLinks);

  /**
   * Removes each handler of the plug-in together with its custom links.
   */
  public void deleteHandlersByPluginId(Id pluginId);
}
