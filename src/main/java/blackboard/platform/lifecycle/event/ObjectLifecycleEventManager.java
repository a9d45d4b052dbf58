package blackboard.platform.lifecycle.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.lifecycle.event.impl.ObjectLifecycleEventManagerImpl;

import java.util.List;

/**
 * This interface defines all the methods for interacting with ObjectLifecycleEvents.
 */
public interface ObjectLifecycleEventManager
{
  /** The factory for obtaining the <code>ObjectLifecycleEventManager</code> object. */
  IFactory<? extends  ObjectLifecycleEventManager> Factory = SingletonFactory.getFactory(new ObjectLifecycleEventManagerImpl());

  /**
   * Retrieves all events that have a given EventStatus.
   *
   * @param eventStatus the event status
   * @return a list of events that match the event status specified
   */
  List<ObjectLifecycleEvent> getEventsByStatus(ObjectLifecycleEvent.Status eventStatus);

  /**
   * Mark the events in the queue that are to be processed. deltaT represents the number of
   * events in the queue to mark, restricting how many events are processed at any particular time.
   *
   * @param deltaT the number of events to update
   * @param eventStatus the status to set on the events
   */
  void updateEventStatus(int deltaT, ObjectLifecycleEvent.Status eventStatus);

  /**
   * Delete all events that match a given EventStatus.
   *
   * @param eventStatus the event status
   */
  void deleteEventsByStatus(ObjectLifecycleEvent.Status eventStatus);
}
