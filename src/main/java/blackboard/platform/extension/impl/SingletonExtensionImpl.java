/*
 * Wraps an extension definition so that every caller gets one shared instance. newInstance asks
 * the shared holder in ExtensionProxyFactory, keyed by the unique identifier, and the delegate
 * creates the instance only on first use. Every other getter passes straight through to the
 * delegate. After invalidate, newInstance returns null, even while the holder still keeps an
 * instance.
 */
package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionInstantiationException;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.Module;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;

import java.util.Properties;

/**
 * An extension of which one instance is shared by all users. Once the extension is removed
 * (invalidated), this definition gives no instance any more.
 */
public class SingletonExtensionImpl implements ExtensionDefinition
{
  private final ExtensionDefinition _delegate;
  /**
   * volatile so that an invalidate on one thread is seen by newInstance on other threads without
   * locking.
   */
  private volatile boolean _valid = true;

  public SingletonExtensionImpl( ExtensionDefinition delegate )
  {
    _delegate = delegate;
  }

  public void invalidate()
  {
    _valid = false;
  }

  public Object newInstance() throws ExtensionInstantiationException
  {
    // The holder keys on this wrapper's getUniqueIdentifier, which forwards to the delegate, so
    // every wrapper of the same identifier shares one cached instance.
    return _valid ? ExtensionProxyFactory.getSingleton( this, _delegate ) : null;
  }

  public boolean isSingleton()
  {
    return true;
  }

  public ExtensionPoint getExtensionPoint()
  {
    return _delegate.getExtensionPoint();
  }

  public Properties getProperties()
  {
    return _delegate.getProperties();
  }

  public String getExtensionPointIdentifier()
  {
    return _delegate.getExtensionPointIdentifier();
  }

  public ExtensionSource getSource()
  {
    return _delegate.getSource();
  }

  public ExtensionImplTemplate getTemplate()
  {
    return _delegate.getTemplate();
  }

  public Module getModule()
  {
    return _delegate.getModule();
  }

  public String getModuleIdentifier()
  {
    return _delegate.getModuleIdentifier();
  }

  public String getUniqueIdentifier()
  {
    return _delegate.getUniqueIdentifier();
  }

  public ExtensionSourceInfo getSourceInfo()
  {
    return _delegate.getSourceInfo();
  }

  public boolean isFromPlugin()
  {
    return _delegate.isFromPlugin();
  }
}
