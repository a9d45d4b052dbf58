/*
 * Manages system-level report packages: importing them from a zip stream, caching ReportPackage
 * objects by name, removing a package's definitions and files, and refreshing a local copy from
 * the content system. Import runs under a privileged block after a permission check, and its
 * result feeds a cache that is shared by every instance and also filled by getPackage. All access
 * to that cache synchronizes on the map itself. Removal goes from database definitions to local
 * directory to remote folder, and synchronization copies remote to local only when the local copy
 * is missing or not newer.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportPackage;
import blackboard.platform.reporting.service.ImportResults;
import blackboard.platform.reporting.service.ImportValidationException;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportDefinitionManager;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.platform.reporting.service.ReportPackageManager;
import blackboard.platform.reporting.util.ReportingPaths;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.FileUtil;

import java.io.File;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * This class contains the system level report package logic. 
 */
public class ReportPackageManagerImpl implements ReportPackageManager
{
  
  /**
   * A shared static HashMap, guarded by its own lock, keyed by package name and filled by both
   * import and lookup.
   */
  private static final HashMap<String, ReportPackage> CACHE = new HashMap<String, ReportPackage>();
  
  /**
   * constants
   */
  //------------------------------------------- 
  
  private final Permission _installPerm = new RuntimePermission("report.install");

  /**
   * constructors
   */
  //------------------------------------------- 
  
  /**
   * Default constructor.
   */  
  public ReportPackageManagerImpl()
  {
  }

  /**
   * methods
   */
  //------------------------------------------------------------------------------
  public ImportResults importPackage(final ZipInputStream packageInputStream) throws ImportValidationException
  {
    // Checked before the privileged block, so the immediate caller must hold report.install. The
    // importer then runs with this class's own permissions.
    SecurityUtil.checkPermission(_installPerm);

    final ReportDefinitionPackageImporter importer = new ReportDefinitionPackageImporter(packageInputStream);
    ImportResults results;
    try
    {
      results = (ImportResults)AccessController.doPrivileged(
          new PrivilegedExceptionAction<Object>()
          {
            public Object run() throws ImportValidationException
            {
              return importer.execute();
            }
          });
    }
    catch (PrivilegedActionException e)
    {
      // An ImportValidationException from the importer is rethrown unchanged. Any other checked
      // failure is reported as a permission_problem import error.
      if (e.getException() != null && e.getException() instanceof ImportValidationException)
        throw (ImportValidationException)e.getException();
    
      throw new ImportValidationException("report.import.error.permission_problem", e);
    }
 
    // put into the cache for later reference...
    synchronized (CACHE)
    {
      // Replaces any cached package of the same name with the one just imported.
      CACHE.put(results.getPackage().getName(), results.getPackage());
    }
    
    return results;
  }

  //------------------------------------------------------------------------------
  public ReportPackage getPackage(String packageName)
  {
    synchronized (CACHE)
    {
      ReportPackage pkg = CACHE.get(packageName);
      // A missing or modified entry is replaced by a freshly built ReportPackage, so this never
      // returns null. A modified package is rebuilt on its next lookup.
      if (pkg == null || pkg.isModified())
      {
        pkg = new ReportPackage(packageName);
        CACHE.put(packageName, pkg);
      }
      return pkg;
    }
  }
  
  //------------------------------------------------------------------------------
  public void removePackage(String packageName) throws PersistenceException
  {
    // remove all definitions associated with this system level package.
    Collection<ReportDefinition> defs = ReportDefinitionDbLoader.Default.getInstance().loadPackageDefinitions(packageName, null);
    // Collects definition ids so they can be removed in one call to the definition manager before
    // any files are deleted.
    List<Id> reportDefIds = new LinkedList<Id>();
    for (ReportDefinition rd : defs)
      reportDefIds.add(rd.getId());
    ReportDefinitionManager manager = ReportDefinitionManagerFactory.getInstance();
    manager.remove(reportDefIds);
    
    // Deletes the package's local directory under the report definition root.
    File pkgDir = new File(ReportingPaths.getReportDefRoot(), packageName);
    FileUtil.delete(pkgDir);

    ResourceFolder folder = ReportingPaths.getRemoteReportRootDef(packageName, false);
    // With no remote folder, removal ends here, after the definitions and the local directory are
    // already gone.
    if (folder == null)
      return;
    ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().remove(folder.getLocation());
  }
  
  //------------------------------------------------------------------------------
  public void synchronizeRemotePackage(String packageName)
  {
    ResourceFolder folder = ReportingPaths.getRemoteReportRootDef(packageName, false);
    if (folder == null)
      return;
    File file = new File(ReportingPaths.getReportDefRoot(), packageName);
    // A missing local directory always leads to a copy.
    if (FileUtil.exists(file))
    {
      // only copy it if the local folder is older than the remote folder
      if (file.lastModified() > folder.getModifiedDate().getTimeInMillis())
        return;
    }
    try
    {
      // The copy also runs when the two timestamps are equal, since the return above needs local
      // to be strictly newer. For example, local 1000 ms and remote 1000 ms still copies.
      ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().copyToLocalResources(folder.getLocation(), file);
    }
    catch (PersistenceException e)
    {
      // A failed copy is only logged, and the method returns normally without signalling the
      // failure to its caller.
      LogServiceFactory.getInstance().logError("Failure synchronize remote report definition:" + packageName, e);
    }
  }
}
