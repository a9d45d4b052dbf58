package blackboard.platform.user.event;

import blackboard.platform.lifecycle.event.ObjectLifecycleEventListener;

/**
 * Listens to user lifecycle events, registered at the user lifecycle event listener extension point.
 */
public interface UserLifecycleEventListener extends ObjectLifecycleEventListener<UserLifecycleEvent>
    {
    /**
     * Extensions must register under this exact string to be returned by the dispatcher.
     */
    String EXTENSION_POINT = "blackboard.platform.userLifecycleEventListener";
    }
