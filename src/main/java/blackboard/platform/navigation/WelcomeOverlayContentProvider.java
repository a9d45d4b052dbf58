package blackboard.platform.navigation;

/**
 * Provides content to be displayed in the welcome overlay.
 */
public interface WelcomeOverlayContentProvider
{
  /**
   * Welcome Overlay Extension Point.
   */
  public static String EXTENSION_POINT = "blackboard.platform.welcomeOverlayContentProvider";

  /**
   * Provide content for the Welcome Overlay.
   * @return The content for the welcome overlay.
   */
  public String getContent();

  /**
   * Indicates whether the content should be displayed or not.
   * @return Whether the content is available or not.
   */
  public boolean isAvailable();
  
  /**
   * Set the priority of the content in the list.
   * <p>
   * Smaller number means higher priority/ higher in the list.
   */
  public int getPriority();
  
  /**
   * The key upon which the content will be hidden.
   */
  public String getUniqueKey();
  
  /**
   * The string used to indicate the action to close the overlay.
   * Ex: "Got it!"
   */
  public String getCloseButtonText();
}
