/*
 * A VersionException that also carries the PackageInstaller whose package was judged incompatible,
 * so the catcher can tell which package failed.
 */
package blackboard.platform.plugin;

public class IncompatibleVersionException extends VersionException
{
  // serialization version
  private static final long serialVersionUID = -3229491234574130147L;

  private final PackageInstaller _badPackage;

  public IncompatibleVersionException(String msg, PackageInstaller packageInstaller)
  {
    super(msg);
    _badPackage = packageInstaller;
  }
  
  public PackageInstaller getBadPackage()
  {
    return _badPackage;
  }
}
