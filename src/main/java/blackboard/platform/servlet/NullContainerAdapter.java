/*
 * Stands in for a servlet container when none is running. The web-application calls do nothing,
 * and class loading falls back to this class's own loader. Working directories are placed under
 * the system temp directory. Extension templates are still handed to the extension source manager.
 * ContainerAdapterFactory hands out an instance of this class until another adapter is set.
 */
package blackboard.platform.servlet;

import blackboard.platform.extension.impl.ExtensionManagerImpl;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.extension.service.impl.ExtensionRegistryService;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.SimpleExtensionSource;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Container adapter for running without a servlet container: web applications are not deployed,
 * while extensions are still registered with the extension registry.
 */
public class NullContainerAdapter implements ContainerAdapter
{
  /**
   * Copied onto the extension manager on each registerExtensions call. It is false unless
   * setIgnoreMissing changes it, and a change only takes effect at the next registration.
   */
  private boolean _ignoreMissing = false;

  public void setIgnoreMissing(boolean ignoreMissing)
  {
    _ignoreMissing = ignoreMissing;
  }

  @Override
  public void registerWebApp(File webappSrc, String contextPath, ExtensionSourceInfo moduleInfo) throws IOException
  {
    // no container
  }

  @Override
  public void registerWebApp(File webappSrc, String contextPath, ExtensionSourceInfo moduleInfo,
                             Collection<String> dependencyNames, Collection<String> providedPackages,
                             boolean requiresBeanInfo) throws IOException
  {
    // no container
  }

  @Override
  public void removeWebApp(File webappSrc, String contextPath) throws IOException
  {
    // no container
  }

  @Override
  public File getWorkingDir(String contextId) throws IOException
  {
    // The directory is named by the context id under java.io.tmpdir; for example, context id "abc"
    // with tmpdir "tmp" gives "tmp/abc". An existing directory is reused, and a missing one is
    // created together with its parents.
    File dir = new File(System.getProperty("java.io.tmpdir"), contextId);
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IOException("Cannot create working directory " + dir);
    }
    return dir;
  }

  @Override
  public ClassLoader getClassLoader(String contextPath)
  {
    return getClass().getClassLoader();
  }

  @Override
  public Optional<ExtendedContextConfig> getContextConfig(String contextPath)
  {
    return Optional.absent();
  }

  @Override
  public void registerExtensions(List<ModuleTemplate> newTemplates, ExtensionSourceInfo moduleInfo)
  {
    // The cast assumes the registry factory returns an ExtensionRegistryService. The
    // ignore-missing flag is set only when its manager is an ExtensionManagerImpl; otherwise the
    // source is added without it.
    Object mgr = ((ExtensionRegistryService) ExtensionRegistryFactory.getInstance()).getExtensionManager();
    if (mgr instanceof ExtensionManagerImpl)
    {
      ((ExtensionManagerImpl) mgr).setIgnoreMissing(_ignoreMissing);
    }
    ExtensionSourceManager.Factory.getInstance().addExtensionSource(new SimpleExtensionSource(newTemplates, null, moduleInfo));
  }

  @Override
  public void unregisterExtensions(List<ModuleTemplate> oldTemplates, ExtensionSourceInfo moduleInfo)
  {
    ExtensionSourceManager.Factory.getInstance().removeExtensionSource(new SimpleExtensionSource(oldTemplates, null, moduleInfo));
  }

  @Override
  public void registerExtendedLibraries(String contextPath, File depsDir, Collection<String> publicLocations)
  {
    // no container
  }

  @Override
  public List<String> getContextPaths()
  {
    // Returns a new empty list on each call, since no context is ever deployed here.
    return new ArrayList<String>();
  }
}
