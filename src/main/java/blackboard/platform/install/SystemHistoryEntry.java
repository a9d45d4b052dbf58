package blackboard.platform.install;

/**
 * One install or upgrade of the system, as recorded in <code>system_history</code>.
 */
public class SystemHistoryEntry
{
  private final String _version;

  public SystemHistoryEntry( String version )
  {
    // Holds the version as given; the history manager passes the install_version column unchanged.
    _version = version;
  }

  /** The version installed, e.g. <code>9.1.80000.0</code>. */
  public String getVersion()
  {
    return _version;
  }
}
