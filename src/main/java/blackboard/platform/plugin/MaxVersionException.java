package blackboard.platform.plugin;

/**
 * An exception class signalling that the PlugIn being
 * installed has a higher version of the installed PlugIn
 * by the same name.
 */
public class MaxVersionException
  extends Exception
{
  
  /**
   * The UID assigned to this class for serialization purposes.
   */
  private static final long serialVersionUID = -3229491234574130147L;

  /**
   * Kept so a handler can reach the installer that raised the exception and stop it.
   */
  private final PackageInstaller _badPackage;
  
  /**
   * Creates an instance of MaxVersionException. It is only valid for the
   * constructor to be called by PackageInstaller, as it must be passed in
   * as a reference to the object that threw this exception.
   * 
   * @param msg  message to be returned by getMessage.
   * @param packageInstaller  the PackageInstaller that doesn't need to finish installation.
   */
  public MaxVersionException(String msg, PackageInstaller packageInstaller)
  {
    super(msg);
    // Stored as given; a null installer is accepted and then returned by getBadPackage.
    _badPackage = packageInstaller;
  }
  
  
  /**
   * Retrieves the PackageInstaller whose exception was thrown.
   * 
   * @return  the PackageInstaller that should end installation now.
   */
  public PackageInstaller getBadPackage()
  {
    return _badPackage;
  }
}
