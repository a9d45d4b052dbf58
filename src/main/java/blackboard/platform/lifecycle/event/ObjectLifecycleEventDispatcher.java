package blackboard.platform.lifecycle.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.lifecycle.event.impl.ObjectLifecycleEventDispatcherImpl;

import java.util.List;

/**
 * This interface defines the dispatcher to send out ObjectLifecycleEvents.
 */
public interface ObjectLifecycleEventDispatcher
{
  /** The factory for obtaining the <code>ObjectLifecycleEventDispatcher</code> object. */
  IFactory<? extends ObjectLifecycleEventDispatcher> Factory = SingletonFactory.getFactory(
      new ObjectLifecycleEventDispatcherImpl());

  /**
   * Dispatch all events in the List to their handlers.
   * @param events the events to dispatch
   * @return true if the all of the events were dispatched successfully, false if there
   *         were any events that produced errors when being processed by their handlers.
   */
  boolean dispatchEvents(List<ObjectLifecycleEvent> events);
}
