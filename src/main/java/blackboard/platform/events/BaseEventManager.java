package blackboard.platform.events;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * BaseEventManager class provides base implementation things to 
 * all strategies for event handling.
 */
public abstract class BaseEventManager<T extends EventHandler>
{
  /**
   * Obtains all the registered handlers from framework's handler registry.
   * 
   * @return Collection
   */
  protected Collection<T> getHandlers()
  {
    // Queries the extension registry on every call; this class keeps no cache of its own.
    return ExtensionRegistryFactory.getInstance().getExtensions(getExtensionName());
  }
  
  /**
   * Each event handler class deriving this class must provide the extension
   * name to register the events against this. This name has to be unique. 
   * If there are two or more different classes implement the same extension
   * name then the handlers of one will be fired for other.
   * 
   * @return String
   */
  protected abstract String getExtensionName();
}
