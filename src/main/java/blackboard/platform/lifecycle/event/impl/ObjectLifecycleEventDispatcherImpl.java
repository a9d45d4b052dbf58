package blackboard.platform.lifecycle.event.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventDispatcher;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventDispatcherAdapter;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;
import java.util.List;

/**
 * The implementation of the {@link blackboard.platform.lifecycle.event.ObjectLifecycleEventDispatcher ObjectLifecycleEventDispatcher}.
 *
 * For each lifecycle event, iterates through all registered
 * {@link blackboard.platform.lifecycle.event.ObjectLifecycleEventDispatcherAdapter ObjectLifecycleEventDispatcherAdapter}s
 * and hands the event to each one that can handle its data type.
 */
public class ObjectLifecycleEventDispatcherImpl implements ObjectLifecycleEventDispatcher
{
  /**
   * Each event goes to every registered adapter whose canHandle accepts its data type, in list
   * order. A throw from one adapter is logged and the loop goes on to the rest. Returns false if
   * any dispatch failed or threw; an empty event list or no adapters gives true.
   */
  public boolean dispatchEvents(List<ObjectLifecycleEvent> events)
  {
    // load all the dispatchers
    Collection<ObjectLifecycleEventDispatcherAdapter> dispatchers = ExtensionRegistryFactory.getInstance()
        .getExtensions("blackboard.platform.objectLifecycleEventDispatcher");

    boolean allSuccess = true;
    for (ObjectLifecycleEvent event : events)
    {
      //for each event
      for (ObjectLifecycleEventDispatcherAdapter dispatcher : dispatchers)
      {
        try
        {
          if (dispatcher.canHandle(event.getObjectDataType()))
          {
            boolean dispatchSuccess = dispatcher.dispatchEvent(event);
            // Once allSuccess is false, the && short-circuit keeps it false; dispatchEvent has
            // already run, so later adapters are still called.
            allSuccess = allSuccess && dispatchSuccess;
          }
        }
        catch (Throwable t)
        {
          // Set before the ThreadDeath check, so the failure is recorded even when that check
          // rethrows.
          allSuccess = false;
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError(
              "Error calling dispatcher to process an object lifecycle event: " + dispatcher.getClass().getName(), t);
        }
      }
    }

    return allSuccess;
  }
}
