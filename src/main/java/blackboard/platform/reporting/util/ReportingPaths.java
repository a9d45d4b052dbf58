package blackboard.platform.reporting.util;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.service.ReportPackageManagerFactory;

import java.io.File;

/**
 * Used internally by the Reporting service to determine where reports should be stored
 *
 */
public final class ReportingPaths
{
  private ReportingPaths() {}

  /**
   * @return The path the Reporting data directory
   */
  private static final File getReportingRoot()
  {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    // The reporting root sits under the configured shared content directory, so every path below
    // depends on that setting.
    return new File( config.getSharedContentDir(), "reporting" );
  }

  /**
   * @return The path to where report defs are stored
   */
  public static final File getReportDefRoot()
  {
    return new File( getReportingRoot(), "reportdefs" );
  }

  /**
   * @param packageName The package we wish the directory for.
   * @return The local path for that report package, after synchronizing it.
   */
  public static final File getReportDefRoot(String packageName)
  {
    try
    {
      // Synchronizing first pulls the package into the local directory before its path is handed
      // out.
      ReportPackageManagerFactory.getInstance().synchronizeRemotePackage(packageName);
    }
    catch (RuntimeBbServiceException rbs)
    {
      // A sync failure is only logged at debug level and the local path is still returned, which
      // may point at a missing or stale directory.
      LogServiceFactory.getInstance().logDebug("Failure synchronizing package. Failure expected during installation cycle", rbs);
    }
    return new File( getReportDefRoot(), packageName);
  }

  /**
   * @return The content system path for all scheduled/stored reports
   */
  public static final String getStoredReportRootLocation()
  {
    return ResourceUtil.normalizeResourceLocation( "/internal", "reporting" );
  }

  /**
   * Returns the content system folder for a package's report definitions, creating it when
   * autoCreate is true; when false and the folder does not exist, returns null.
   */
  public static final ResourceFolder getRemoteReportRootDef(String packageName, boolean autoCreate)
  {
    try
    {
      String location = ResourceUtil.normalizeResourceLocation( getStoredReportRootLocation(), "reportdefs", packageName );
      if (autoCreate)
        return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().findOrCreateFolder( location );
      else
        return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFolder( location );
    }
    catch (KeyNotFoundException knf)
    {
      // Only a missing folder maps to null; other persistence errors become unchecked exceptions.
      return null;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  /**
   * @return The content system folder for all scheduled/stored reports: /internal/reporting
   */
  public static final ResourceFolder getStoredReportRoot()
  {
    try
    {
      return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().findOrCreateFolder( getStoredReportRootLocation() );
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public static final ResourceFolder getReportBrandPath(Id brandId)
  {
    // Each brand gets its own folder named by the id's external string directly under the stored
    // report root.
    String path = ResourceUtil.normalizeResourceLocation( getStoredReportRootLocation(), brandId.toExternalString() );
    try
    {
      // Created on first use, so callers never receive null.
      return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().findOrCreateFolder( path );
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
}
