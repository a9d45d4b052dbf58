package blackboard.platform.course.event;

import blackboard.platform.lifecycle.event.ObjectLifecycleEventListener;

/**
 * This interface defines the contract needed by clients in order to be notified
 * of Course Membership object lifecycle events.
 */
public interface CourseMembershipLifecycleEventListener extends ObjectLifecycleEventListener<CourseMembershipLifecycleEvent>
{
  /**
   * Listeners are registered as extensions under this id; the dispatcher looks them up by this
   * exact string.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseMembershipLifecycleEventListener";
}
