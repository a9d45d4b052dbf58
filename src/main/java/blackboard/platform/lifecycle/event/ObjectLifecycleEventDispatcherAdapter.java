package blackboard.platform.lifecycle.event;

import blackboard.persist.DataType;

/**
 * Interface for adapters to implement in order to handle Object Lifecycle Events dispatched from
 * the event queue.
 */
public interface ObjectLifecycleEventDispatcherAdapter
{
  /** The ID of the extension point. */
  String EXTENSION_POINT = "blackboard.platform.objectLifecycleEventDispatcher";

  /**
   * True if this handler can process events for the passed <code>DataType</code>
   * @param dataType the DataType to check
   * @return true if the DataType is supported, false otherwise
   */
  boolean canHandle(DataType dataType);

  /**
   * Dispatch an event to its handler.
   *
   * @param event the event to handle
   * @return true if successful, false otherwise
   */
  boolean dispatchEvent(ObjectLifecycleEvent event);
}
