package blackboard.platform.lifecycle.event;

/**
 * BaseLifecycleEvent listener interface.
 *
 * @param <E> the specific type of event to handle
 */
public interface ObjectLifecycleEventListener<E extends BaseLifecycleEvent>
{
  /**
   * This method is called when an Event occurs.
   *
   * @param evt the event that occurred
   * @return true if the event was processed successfully, false otherwise
   * @throws Exception if there is a problem processing the event
   */
  boolean processEvent(E evt) throws Exception;
}
