/*
 * Checked VersionException subtype with an optional message and no constructor that takes a cause.
 */
package blackboard.platform.plugin;

public class VersionDowngradeException extends VersionException
{
  private static final long serialVersionUID = 6996330200095164980L;

  public VersionDowngradeException() {}

  public VersionDowngradeException(String msg) {
    super(msg);
  }

}
