package blackboard.platform.extension;

/**
 * Receives notifications about extensions being registered and unregistered.
 */
public interface ExtensionLifecycleListener
{
  /**
   * {@link ExtensionPoint} ID: {@value}
   */
  public static final String EXTENSION_POINT = "blackboard.platform.extensionLifecycleListener";
  
  /**
   * Called after an extension has been added or replaced in the
   * {@link blackboard.platform.extension.service.ExtensionRegistry}.
   * 
   * @param extensionPoint extension point ID
   * @param extensionId extension ID
   */
  void extensionRegistered(String extensionPoint, String extensionId);

  /**
   * Called after an extension has been removed from the
   * {@link blackboard.platform.extension.service.ExtensionRegistry}.
   *
   * @param extensionPoint extension point ID
   * @param extensionId extension ID
   */
  void extensionUnregistered(String extensionPoint, String extensionId);
}
