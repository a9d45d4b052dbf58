/*
 * Holds one extension's definition and creates its instances through an ExtensionFactory, passing
 * itself so the factory can read the properties and the singleton flag. The extension point is
 * kept only as an identifier and is resolved through the manager on each getExtensionPoint call.
 * When the extension comes from an ExtensionSource that has a class loader, instances are created
 * with that loader as the thread context class loader; otherwise they are created on the calling
 * thread as it is. Failures from the factory come out as ExtensionInstantiationException.
 */
package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.extension.ExtensionInstantiationException;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.util.ExceptionUtil;
import blackboard.util.ThreadUtil;

import com.google.common.base.MoreObjects;

import java.util.Properties;
import java.util.concurrent.Callable;

public class ExtensionImpl extends AbstractModuleContribution implements ExtensionDefinition
{
  /**
   * Unique identifier of the implemented extension point; nothing checks at construction that such
   * a point exists.
   */
  private final String _extensionPointId;
  private final ExtensionFactory<?> _extensionFactory;
  private final Properties _properties;
  /**
   * Only reported by isSingleton; newInstance keeps no instance itself, so any reuse is up to the
   * factory.
   */
  private final boolean _singleton;
  private final ExtensionImplTemplate _template;
  private final ExtensionSource _source;

  public ExtensionImpl(ExtensionManager extensionManager, String namespace, String moduleId, String extensionPointId,
      ExtensionFactory<?> extensionFactory, Properties properties, ExtensionSourceInfo pluginInfo, boolean singleton,
      ExtensionImplTemplate extensionImplTemplate, ExtensionSource extensionSource)
  {
    super(extensionManager, namespace, moduleId, pluginInfo);
    _extensionPointId = extensionPointId;
    _extensionFactory = extensionFactory;
    _properties = properties;
    _singleton = singleton;
    _template = extensionImplTemplate;
    _source = extensionSource;
  }

  public ExtensionImpl(ExtensionManager extensionManager, String namespace, String moduleId, String extensionPointId,
      ExtensionFactory<?> extensionFactory, Properties properties, ExtensionSourceInfo pluginInfo, boolean singleton)
  {
    this(extensionManager, namespace, moduleId, extensionPointId, extensionFactory, properties, pluginInfo, singleton,
        null, null);
  }

  /**
   * Takes every value but the factory from the template and the source info from source.getInfo(),
   * so neither argument may be null here, whereas the eight-argument constructor sets both
   * template and source to null.
   */
  public ExtensionImpl(ExtensionManager extensionManager, ExtensionImplTemplate template,
      ExtensionFactory<?> extensionFactory, ExtensionSource source)
  {
    this(extensionManager, template.getModule(), template.getId(), template.getPoint(), extensionFactory,
        template.getConfig(), source.getInfo(), template.isSingleton(), template, source);
  }

  @Override
  public ExtensionSource getSource()
  {
    return _source;
  }
  
  @Override
  public ExtensionImplTemplate getTemplate()
  {
    return _template;
  }
  
  @Override
  public boolean isSingleton()
  {
    return _singleton;
  }
  
  @Override
  public ExtensionPoint getExtensionPoint()
  {
    return getExtensionManager().getExtensionPoint(_extensionPointId);
  }
  
  /**
   * An ExtensionInstantiationException is rethrown as it is so it is not wrapped twice; any other
   * exception becomes the cause of a new one.
   */
  private Object createInstance() throws ExtensionInstantiationException
  {
    try
    {
      return _extensionFactory.newInstance(this);
    }
    catch (ExtensionInstantiationException err)
    {
      throw err;
    }
    catch (Exception err)
    {
      throw new ExtensionInstantiationException(err);
    }
  }
  
  @Override
  public Object newInstance() throws ExtensionInstantiationException
  {
    // Without a source or a class loader, the factory runs directly under the thread's current
    // context class loader.
    if (_source == null || _source.getClassLoader() == null)
      return createInstance();
    
    // Create the instance with the source's class loader as the thread context class loader
    try
    {
      return ThreadUtil.callWithContextClassLoader(new Callable<Object>()
      {
        @Override
        public Object call() throws Exception
        {
          return createInstance();
        }
      },
      _source.getClassLoader());
    }
    catch (ExtensionInstantiationException err)
    {
      // Rethrown unchanged so that a failure already wrapped by createInstance is not wrapped
      // again.
      throw err;
    }
    catch (Throwable t)
    {
      // Throwable is caught, errors included, so ExceptionUtil.checkForThreadDeath sees it before
      // whatever remains is wrapped.
      ExceptionUtil.checkForThreadDeath(t);
      throw new ExtensionInstantiationException(t);
    }
  }

  @Override
  public Properties getProperties()
  {
    return _properties;
  }

  @Override
  public String getExtensionPointIdentifier()
  {
    return _extensionPointId;
  }

  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("extensionPointId", _extensionPointId);
    helper.add("extensionFactory", _extensionFactory);
    helper.add("properties", _properties);
    helper.add("singleton", _singleton);
    helper.add("template", _template);
    helper.add("source", _source);
    return helper.toString();
  }
}
