package blackboard.platform.customlogin;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.platform.customlogin.impl.CustomLoginPageManagerImpl;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * Custom login pages live under the virtual installation's shared data directory and are copied
 * into the webapp for serving. Lookups fall back from brand to system-wide page to the default
 * page.
 */
public interface CustomLoginPageManager
{
  IFactory<? extends CustomLoginPageManager> Factory = SingletonFactory.getFactory(CustomLoginPageManagerImpl.class);
  
  /**
   * A null page deletes the current system-wide page. Other cluster nodes are notified in both
   * cases.
   */
  void setSystemCustomLoginPage(File loginPage) throws FileSystemException;
  /**
   * A null page deletes the brand's whole directory, not just the JSP.
   */
  void setBrandCustomLoginPage(Id brandId, File loginPage) throws FileSystemException;
  
  File getDefaultLoginPage();
  String getDefaultLoginPageUrl();
  
  File getSystemCustomLoginPage();
  String getSystemCustomLoginPageUrl();
  
  File getBrandCustomLoginPage(Id brandId);
  String getBrandCustomLoginPageUrl(Id brandId);
  
  /**
   * Replaces the webapp copy of the custom pages with the shared-content copy.
   */
  void syncCustomLoginPagesToWebapp() throws FileSystemException;
  
  /**
   * Fetch the URL for the login page to be used for the brand of the given host and user.  Note that
   * the user id may be null.  Falls back to the system-wide custom login page, then to the default one.
   */
  String getLoginPageUrl(String hostname, Id userId);
}
