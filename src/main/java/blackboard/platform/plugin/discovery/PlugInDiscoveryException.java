/*
 * Checked exception raised when a plug-in manifest or package cannot be found, downloaded or read,
 * carrying a localized message and an optional cause.
 */
package blackboard.platform.plugin.discovery;

public class PlugInDiscoveryException
  extends Exception
{
  protected PlugInDiscoveryException()
  {
  }

  public PlugInDiscoveryException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public PlugInDiscoveryException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 6173869405819921092L;
}
