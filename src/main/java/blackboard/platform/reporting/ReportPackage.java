/*
 * Represents one report package by name: its directory comes from ReportingPaths, its manifest is
 * manifest.xml in that directory, and it owns a class loader built for this package. The common
 * resource bundle is loaded through that loader, and isModified compares the manifest's timestamp
 * with the moment this object was built.
 */
package blackboard.platform.reporting;

import blackboard.platform.reporting.impl.ReportPackageClassLoader;
import blackboard.platform.reporting.util.ReportingPaths;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.collections.IteratorUtils;

public class ReportPackage
{
  private static final ResourceBundle NOOP_BUNDLE = new NoopResourceBundle();
  
  private static final String[] COMMON_PACKAGES =
  {
      "blackboard.common"
  };

  private final String _name;
  private final ClassLoader _classLoader;
  private final File _path;
  private final File _manifest;
  private final long _timeCreated;

  public ReportPackage(String name)
  {
    _name = name;
    _path = ReportingPaths.getReportDefRoot(_name);
    _manifest = new File(getPath(), "manifest.xml");
    _timeCreated = System.currentTimeMillis();
    // Created inside doPrivileged so it runs with this code's permissions; assigned last, after
    // the path and manifest fields reachable through the package.
    _classLoader = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>()
        {
          @Override
          public ClassLoader run()
          {
            return new ReportPackageClassLoader(ReportPackage.this);
          }
        });
  }

  public String getName()
  {
    return _name;
  }

  public ClassLoader getClassLoader()
  {
    return _classLoader;
  }

  public ResourceBundle getCommonBundle(Locale locale)
  {
    try
    {
      // Restricts where the fallback will be found.
      ResourceBundle.Control rescCtrl = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
      // Loads only properties files named "common" through the package's loader, without falling
      // back to the JVM default locale.
      return ResourceBundle.getBundle("common", locale, getClassLoader(), rescCtrl);
    }
    catch(MissingResourceException err)
    {
      // A missing bundle becomes the no-op bundle, so callers get a bundle object and meet
      // MissingResourceException only per key.
      return NOOP_BUNDLE;
    }
  }

  public File getPath()
  {
    return _path;
  }

  public boolean isModified()
  {
    try
    {
      // lastModified gives 0 for a missing manifest, so that reads as unmodified; true only once
      // the manifest is written after this object was created.
      return _timeCreated < _manifest.lastModified();
    }
    catch(SecurityException err)
    {
      return false;
    }
  }

  public String[] getDependencies()
  {
    return COMMON_PACKAGES;
  }

  /**
   * Read-only resource bundle that doesn't contain any keys. Used when this
   * package contains no resource bundles to avoid the
   * <code>MissingResourceException</code> that
   * <code>java.util.ResourceBundle</code> throws.
   */
  private static final class NoopResourceBundle extends ResourceBundle
  {
    @Override
    protected Object handleGetObject(String key)
    {
      // Throwing here, rather than returning null, tags the exception with the "common" bundle
      // name and the requested key.
      throw new MissingResourceException("Noop resource bundle has no keys", "common", key);
    }

    @Override
    public Enumeration<String> getKeys()
    {
      return IteratorUtils.asEnumeration(Collections.emptyList().iterator());
    }
  }
}
