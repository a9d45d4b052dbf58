package blackboard.platform.plugin;

/**
 * Contract for code notified when a plug-in changes state. Implementations register against the
 * extension point below and are picked out by vendor ID and handle.
 */
public interface PlugInLifecycleListener
{
  /**
   * Extension point which PlugInLifecyleListeners can register against to
   * receive notification of the various events that plugins receive during
   * their lifecycle.
   *
   * Each registered extension must specify:
   * <ul>
   *  <li>a handle to globally identify the from all other PlugInLifecycleListeners</li>
   *  <li>a vendor ID to associate itself with</li>
   *  <li>the ability to handle each plugin event</li>
   * </ul>
   */
  String PLUGIN_LIFECYCLE_LISTENER_EXTENSION_POINT = "blackboard.platform.pluginLifecycleListener";

  /**
   * The four states a listener may be told about. Adding a constant here reaches every handleEvent
   * implementation, so each one must cope with values it does not recognise.
   */
  public static enum PlugInLifecycleEvent {
    Available,
    Unavailable,
    Inactive,
    Uninstall;
  }

  /**
   * Get the vendor ID that this PlugInLifecycleListener is intended to listen for
   * PlugInLifecycleEvent notifications.
   *
   * @return a vendor ID.
   */
  public String getVendorId();

  /**
   * Get this handle that distinguishes this PlugInLifecycleListener from all
   * other registered lifecycle listeners.
   *
   * @return the handle for this listener.
   */
  public String getHandle();

  /**
   * Handle a PlugInLifecycleEvent.
   *
   * @param plugin The PlugIn responsible for this event.
   * @param event The event.
   * @throws Exception if unable to understand the event or to process it accordingly.
  */
  public void handleEvent(PlugIn plugin, PlugInLifecycleEvent event) throws Exception;
}
