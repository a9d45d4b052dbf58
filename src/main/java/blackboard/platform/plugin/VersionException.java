/*
 * Checked exception for invalid versions, carrying an optional message and optionally an
 * underlying cause.
 */
package blackboard.platform.plugin;

public class VersionException extends Exception
{
  public VersionException() {}

  public VersionException(String msg)
  {
    super(msg);
  }

  public VersionException(String msg, Exception cause) {
    super(msg, cause);
  }
}
