package blackboard.platform.system.event;

import blackboard.platform.events.EventHandler;

/**
 * This extension point provides entry points to the underlying BB events that
 * are generated during the system's lifecycle.
 */
public interface SystemLifecycleEventHandler extends EventHandler
{
  /**
   * This can be used to indicate that the system is ready to begin processing
   * requests.
   */
  public void readyForRequests();

  /**
   * Called before the system stops; does nothing by default.
   */
  public default void handleBeforeStopEvent(){};

  /**
   * Handlers of this interface are registered under this extension point id.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.systemLifecycleEventHandler";
}
