/*
 * Holds a module list, a class loader and an info object given at construction, and returns them
 * through the ExtensionSource getters.
 */
package blackboard.platform.extension.source;

import com.google.common.base.MoreObjects;

import java.util.List;

public class SimpleExtensionSource implements ExtensionSource
{

  public SimpleExtensionSource(List<ModuleTemplate> modules, ClassLoader classLoader,
      ExtensionSourceInfo pluginInfo)
  {
    _modules = modules;
    // A null loader falls back to this class's loader, so getClassLoader never returns null. The
    // info object, by contrast, may stay null.
    _classLoader = classLoader == null ? getClass().getClassLoader() : classLoader;
    _pluginInfo = pluginInfo;
  }

  @Override
  public ClassLoader getClassLoader()
  {
    return _classLoader;
  }

  @Override
  public ExtensionSourceInfo getInfo()
  {
    return _pluginInfo;
  }

  @Override
  public List<ModuleTemplate> getModuleTemplates()
  {
    // Returns the list it was given, not a copy, so changes made through either reference are
    // visible to both.
    return _modules;
  }

  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
    h.add("modules", _modules);
    h.add("classLoader", _classLoader);
    h.add("pluginInfo", _pluginInfo);

    return h.toString();
  }

  private final List<ModuleTemplate> _modules;
  private final ClassLoader _classLoader;
  private final ExtensionSourceInfo _pluginInfo;
}
