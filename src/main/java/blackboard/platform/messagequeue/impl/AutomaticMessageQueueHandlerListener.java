/*
 * Reacts to extension lifecycle events for the automatic message queue handler extension point by
 * looking up the extension instance by id in the extension registry and calling its register or
 * unregister method; events for other points are ignored.
 */
package blackboard.platform.messagequeue.impl;

import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.messagequeue.AutomaticMessageQueueHandler;

/**
 * Listens for AutomaticMessageQueueHandlers to be registered and invokes their register/unregister methods
 */
public class AutomaticMessageQueueHandlerListener extends AbstractExtensionLifecycleListener
{
  @Override
  public void extensionRegistered(String extensionPt, String extensionId)
  {
    if (AutomaticMessageQueueHandler.EXTENSION_POINT.equals(extensionPt))
    {
      // The cast requires every extension on this point to implement AutomaticMessageQueueHandler,
      // or a ClassCastException is thrown.
      AutomaticMessageQueueHandler handler = (AutomaticMessageQueueHandler) ExtensionRegistryFactory.getInstance().getExtension(extensionId);
      handler.register();
    }
  }

  @Override
  public void extensionUnregistered(String extensionPt, String extensionId)
  {
    if (AutomaticMessageQueueHandler.EXTENSION_POINT.equals(extensionPt))
    {
      AutomaticMessageQueueHandler handler = (AutomaticMessageQueueHandler) ExtensionRegistryFactory.getInstance().getExtension(extensionId);
      handler.unregister();
    }
  }

}
