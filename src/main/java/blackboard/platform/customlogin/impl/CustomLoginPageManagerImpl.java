/*
 * Stores custom login pages under the virtual installation's data directory and serves them from a
 * per-installation folder inside the login webapp. The system-wide page sits at
 * custom_login/<jsp>, and each brand's page sits at custom_login/<brandExternalId>/<jsp>. The
 * setters move an uploaded file into place, or delete the page when given null, and then broadcast
 * the sync token. CustomLoginPageCacheListener reacts to that token by calling
 * syncCustomLoginPagesToWebapp, which replaces the webapp copy. The URL getters point at that
 * webapp copy, and getLoginPageUrl picks the brand page first, then the system page, then the
 * default.
 */
package blackboard.platform.customlogin.impl;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.customlogin.CustomLoginPageManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.ContextCachingLoader;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.GeneralUtil;

import java.io.File;
import java.io.IOException;

public class CustomLoginPageManagerImpl implements CustomLoginPageManager
{
  // All files are either located under the shared content location or the bb *.war location
  private static final String CUSTOM_LOGIN_DIR = "custom_login";
  
  // Static directories where custom pages are stored in the *.war files
  private static final String CUSTOM_LOGIN_WEBAPP_DIR = "webapps/login/custom/%s";
  
  // Web URLs where custom pages are located
  private static final String CUSTOM_LOGIN_WEB_URL = "custom/%s";
  
  /**
   * A null loginPage means delete. A missing page counts as nothing to delete, while a failed
   * delete throws. If either branch throws, no notification is sent.
   */
  @Override
  public void setSystemCustomLoginPage(File loginPage) throws FileSystemException
  {
    // Check for deletion
    if(loginPage == null)
    {
      // This returns null both when the file is absent and when the lookup fails, so in either
      // case the delete is skipped rather than reported.
      File currentLoginPage = getSystemCustomLoginPage();
      if(currentLoginPage != null && !FileUtil.delete(currentLoginPage))
      {
        throw new FileSystemException("Could not delete system-wide custom login page");
      }
    }
    else
    {
      // Move in the file
      try
      {
        FileUtilEx.moveFile(loginPage, new File(getSharedContentCustomLoginDir(), getLoginJspName()));
      }
      catch(IOException ioe)
      {
        throw new FileSystemException(ioe);
      }
    }
    
    // Notify other nodes that new custom pages are available
    notifyOtherNodes();
  }
  
  @Override
  public void setBrandCustomLoginPage(Id brandId, File loginPage) throws FileSystemException
  {
    // Check for deletion
    if(loginPage == null)
    {
      File currentLoginPage = getBrandCustomLoginPage(brandId);
      // The whole per-brand folder is deleted, not just the JSP inside it.
      if(currentLoginPage != null && !FileUtil.delete(currentLoginPage.getParentFile()))
      {
        throw new FileSystemException(String.format("Could not delete custom login page for brand: %s", brandId.toExternalString()));
      }
    }
    else
    {
      // Move in the file
      try
      {
        // The brand's external id becomes a subfolder. For example, login.jsp for brand <id> lands
        // at custom_login/<id>/login.jsp under the data directory.
        FileUtilEx.moveFile(loginPage, new File(getSharedContentCustomLoginDir(), 
            String.format("%s/%s", brandId.toExternalString(), getLoginJspName())));
      }
      catch(IOException ioe)
      {
        throw new FileSystemException(ioe);
      }
    }
    
    // Notify other nodes that new custom pages are available
    notifyOtherNodes();
  }
  
  @Override
  public File getSystemCustomLoginPage()
  {  
    // This returns a File only when it exists on disk. Lookup errors are logged and turned into
    // null, so callers can't tell a failure from "not customised".
    try
    {
      File systemLoginPage = new File(getSharedContentCustomLoginDir(), getLoginJspName());
      return systemLoginPage.exists() ? systemLoginPage : null;
    }
    catch(FileSystemException fse)
    {
      LogServiceFactory.getInstance().logError("Could not get system-wide custom login page", fse);
      return null;
    }
  }
  
  @Override
  public String getSystemCustomLoginPageUrl()
  {
    try
    {
      // The check is made against the shared copy, but the URL points at the webapp copy. That
      // copy only exists once a sync has run.
      if(getSystemCustomLoginPage() == null)
        return null;

      String bbuid = ContextManagerFactory.getInstance()
          .getContext()
          .getVirtualInstallation()
          .getBbUid();

      String webappDir = String.format(CUSTOM_LOGIN_WEB_URL, bbuid);

      // With bbuid X and Ultra disabled, the result is /webapps/login/custom/X/login.jsp.
      return String.format("/webapps/login/%s/%s", webappDir, getLoginJspName());
    }
    catch(PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }
  
  @Override
  public File getBrandCustomLoginPage(Id brandId)
  {
    try
    {
      File brandLoginPage = new File(getSharedContentCustomLoginDir(), String.format("%s/%s", brandId.toExternalString(), getLoginJspName()));
      return brandLoginPage.exists() ? brandLoginPage : null;
    }
    catch(FileSystemException fse)
    {
      LogServiceFactory.getInstance().logError(String.format("Could not get custom login page for brand: %s", brandId.toExternalString()), fse);
      return null;
    }
  }
  
  @Override
  public String getBrandCustomLoginPageUrl(Id brandId)
  {
    try
    {
      if(getBrandCustomLoginPage(brandId) == null)
        return null;

      String bbuid = ContextManagerFactory.getInstance()
          .getContext()
          .getVirtualInstallation()
          .getBbUid();

      String webappDir = String.format(CUSTOM_LOGIN_WEB_URL, bbuid);

      // With bbuid X, brand id B and Ultra disabled, the result is
      // /webapps/login/custom/X/B/login.jsp.
      return String.format("/webapps/login/%s/%s/%s", webappDir, brandId.toExternalString(), getLoginJspName());
    }
    catch(PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }
  
  @Override
  public File getDefaultLoginPage()
  {
    File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
    // This is always returned even if the file is missing, since no existence check is made.
    return new File(bbDir, "webapps/login/" + getLoginJspName());
  }
  
  @Override
  public String getDefaultLoginPageUrl()
  {
    return String.format("/webapps/login/%s", getLoginJspName());
  }
  
  /**
   * Unlike the other URL getters, the paths returned here lack the /webapps/login prefix. With
   * bbuid X and brand B they are /custom/X/B/<jsp>, then /custom/X/<jsp>, then /<jsp>.
   */
  @Override
  public String getLoginPageUrl(String hostname, Id userId)
  {
    try
    {
      // A null user is replaced by Id.UNSET_ID before the branding lookup, so the lookup is keyed
      // on the host and that unset id.
      Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId(hostname, userId != null ? userId : Id.UNSET_ID);
      Id brandId = brand.getId();
      String bbuid = ContextManagerFactory.getInstance()
          .getContext()
          .getVirtualInstallation()
          .getBbUid();
      
      String webappDir = String.format(CUSTOM_LOGIN_WEB_URL, bbuid);
      
      // First check for a branded login, then for a system-wide custom login, then for the default login
      File brandCustomLoginPage = getBrandCustomLoginPage(brandId);
      if(brandCustomLoginPage != null)
      {
        return String.format("/%s/%s/%s", webappDir, brandId.toExternalString(), getLoginJspName());
      }
      else
      {
        File systemCustomLoginPage = getSystemCustomLoginPage();
        if(systemCustomLoginPage != null)
        {
          return String.format("/%s/%s", webappDir, getLoginJspName());
        }
        else
        {
          return String.format("/%s", getLoginJspName());
        }
      }
    }
    catch(PersistenceException pe)
    {
      // PersistenceException from the context lookup is rethrown unchecked, because the interface
      // method declares no checked exceptions.
      throw new PersistenceRuntimeException(pe);
    }
  }
  
  @Override
  public void syncCustomLoginPagesToWebapp() throws FileSystemException
  {
    File sharedCustomLoginDir = getSharedContentCustomLoginDir();
    File webappCustomLoginDir = getWebappCustomLoginDir();
    // The webapp folder is wiped first so that pages deleted from shared content vanish too. A
    // failed wipe is only logged, and the copy still runs over whatever remains.
    if(!FileUtil.delete(webappCustomLoginDir))
    {
      LogServiceFactory.getInstance().logError("Could not delete existing custom login pages during sync.");
    }
    
    try
    {
      // The entire shared custom_login tree, both the system page and the brand folders, is copied
      // into webapps/login/custom/<bbuid>.
      FileUtil.copyDirectory(sharedCustomLoginDir, webappCustomLoginDir);
    }
    catch(IOException ioe)
    {
      throw new FileSystemException(ioe);
    }
  }
  
  private File getSharedContentCustomLoginDir() throws FileSystemException
  {
    // The directory is only named here, not created.
    File result = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(),
        CUSTOM_LOGIN_DIR);

    return result;
  }
  
  private File getWebappCustomLoginDir() throws FileSystemException
  {
    try
    {
      String bbuid = ContextManagerFactory.getInstance()
          .getContext()
          .getVirtualInstallation()
          .getBbUid();

      // This path is keyed by the installation's bbuid, so each virtual installation gets its own
      // folder under the Blackboard directory.
      String webappDir = String.format(CUSTOM_LOGIN_WEBAPP_DIR, bbuid);
      File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();

      File result = new File(bbDir, webappDir);

      return result;
    }
    catch(PersistenceException pe)
    {
      throw new FileSystemException(pe);
    }
  }
  
  private void notifyOtherNodes()
  {
    // Any exception is logged and swallowed, so a setter still completes normally when the
    // broadcast fails.
    try
    {
      VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      BbPersistenceManager bbpm = BbPersistenceManager.getInstance(vi);
      bbpm.notifyCache(CustomLoginPageCacheListener.class.getName(), CustomLoginPageCacheListener.SYNC_TOKEN);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Could not notify other nodes about custom login page changes.", e);
    }
  }
  
  private static String getLoginJspName()
  {
    // The name is recomputed on each call, choosing between login-ultra-demo.jsp, login-ultra.jsp
    // and login.jsp. Pages stored under one name are not found once the Ultra or trial setting
    // changes, because every path is built from the current name.
    if(UltraUiManager.Factory.getInstance().isUltraUiEnabled())
      return (GeneralUtil.isTrialSiteEnabled() ? "login-ultra-demo.jsp" : "login-ultra.jsp");
    else
      return "login.jsp";
  }
}
