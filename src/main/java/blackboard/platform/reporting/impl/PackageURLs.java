/*
 * Builds the classpath URLs for a report definition package and registers each matching location
 * with the access manager under one shared permission set. The package's jar files come first,
 * then its classes directory, its resources directory and finally the package root. The returned
 * array keeps that order.
 */
package blackboard.platform.reporting.impl;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.util.ReportingPaths;
import blackboard.platform.security.AccessManagerService;
import blackboard.platform.security.AccessManagerServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilePermission;
import java.io.IOException;
import java.net.SocketPermission;
import java.net.URL;
import java.security.AllPermission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.PropertyPermission;

/**
 *	Determines URLs to access resources within a report definition package.
 */
public class PackageURLs
{
	/**
	 * Matches jar files by extension regardless of case, so ".JAR" is accepted too.
	 */
	private static class JarFilter implements FileFilter
	{
		@Override
		public boolean accept(File pathname)
		{
			return pathname.getName().toLowerCase().endsWith(".jar");
		}
	}
	
	/**
	 *	Returns all of the URLs associated with a report definition package.  This will
	 * also register the derived URLs with the access manager service so Java security will
	 * work correctly for item that require special permissions.
	 */
	public static URL[] findPackageURLs(String packageName)
	{
		File packagePath = ReportingPaths.getReportDefRoot(packageName);
		
		// An unreadable or absent package root yields an empty array instead of an error.
		if (packagePath.canRead())
		{
		  AccessManagerService ams = AccessManagerServiceFactory.getInstance();
		  // One permission collection is built per call and handed to every code source registered
		  // below.
		  PermissionCollection perms = getDefaultPermissions();
		  ArrayList<URL> urls = new ArrayList<URL>();
		  
		  try
  			{
  				File lib = new File(packagePath, "lib");
  				
  				if (lib.canRead())
  				{
    				// Only jars directly inside lib are picked up; subdirectories are not
    				// searched.
    				File[] jars = lib.listFiles(new JarFilter());
    				
    				for (File jar : jars)
    				{
      					// The URL is added and the jar registered with the same permissions in one
      					// step, so each URL has a matching code source.
      					urls.add(FileUtil.toURL(jar));
      					ams.registerCodeSource(jar, perms);
    				}
  				}
  				
  				File classes = new File(packagePath, "classes");
  				
  				if (classes.canRead())
  				{
  					urls.add(FileUtil.toURL(classes));
  					ams.registerCodeSource(classes, perms);
  				}
  				
  				// Unlike lib and classes, resources and the package root are added without a
  				// readability check.
  				File resourcesPath = new File(packagePath, "resources");
  				urls.add(FileUtil.toURL(resourcesPath));
  				ams.registerCodeSource(resourcesPath, perms);
  				
  				urls.add(FileUtil.toURL(packagePath));
  				ams.registerCodeSource(packagePath, perms);
  			}
  			catch (IOException err)
  			{
  				// An IOException from URL conversion or registration becomes an unchecked
  				// exception, so partial results are never returned.
  				throw new IllegalStateException(err);
  			}
		  
  			return urls.toArray(new URL[urls.size()]);
		}
		
		return new URL[0];
	}

  /**
   * Combines read access to the report definition tree, a connect grant to the database host, and
   * read access to all system properties with an AllPermission grant.
   */
  private static PermissionCollection getDefaultPermissions()
  {
    Permissions perms = new Permissions();
    Log log = LogServiceFactory.getInstance();

    try
    {
      // The trailing "-" makes FilePermission cover every file and directory below the canonical
      // report definition root, recursively.
      perms.add(new FilePermission(ReportingPaths.getReportDefRoot().getCanonicalPath() + File.separator + "-", "read"));
    }
    catch (IOException e)
    {
      // Note this, but don't fail.
      log.logError("Unable to grant file system permission for " + ReportingPaths.getReportDefRoot(), e);
    }

    // The database host comes from the default virtual installation, not from the package.
    VirtualInstallation vi = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation();
    perms.add(new SocketPermission(vi.getDbHost(), "connect"));
    perms.add(new PropertyPermission("*", "read"));
    perms.add(new AllPermission()); // reports can do anything...

    return perms;
  }
}
