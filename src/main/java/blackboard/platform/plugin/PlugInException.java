package blackboard.platform.plugin;

/**
 * Failure of a plug-in utility operation (configuration, directories, authentication).
 */
public class PlugInException
extends Exception
{
  /**
   * Fixed serial version id; changing it makes earlier serialized instances unreadable.
   */
  private static final long serialVersionUID = 6027425092307937284L;

  public PlugInException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
