/*
 * Implements ExtensionSourceManager by forwarding every call to the ExtensionManager owned by the
 * extension registry service. No state is kept here. The registry is looked up again on each call,
 * so every call reaches whichever registry ExtensionRegistryFactory currently returns.
 */
package blackboard.platform.extension.source.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.impl.ExtensionManager;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.extension.service.impl.ExtensionRegistryService;
import blackboard.platform.extension.source.ExtensionRegistration;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceManager;

import java.util.List;
import java.util.Set;

public class ExtensionSourceManagerImpl implements ExtensionSourceManager
{

  @Override
  public void addExtensionSource(ExtensionSource source)
  {
    getExtensionManager().addExtensionSource(source);
  }

  @Override
  public void removeExtensionSource(ExtensionSource source)
  {
    getExtensionManager().removeExtensionSource(source);
  }

  @Override
  public Set<ExtensionRegistration> getDeferredRegistrations(String extensionPoint)
  {
    return getExtensionManager().getDeferredRegistrations(extensionPoint);
  }

  @Override
  public List<Extension> getExtensionsFromExtensionSource(String uniqueHandle)
  {
    return getExtensionManager().getExtensionsFromExtensionSource(uniqueHandle);
  }

  @Override
  public List<ExtensionPoint> getExtensionPointsFromExtensionSource(String uniqueHandle)
  {
    return getExtensionManager().getExtensionPointsFromExtensionSource(uniqueHandle);
  }

  /**
   * The cast requires ExtensionRegistryFactory to return an ExtensionRegistryService. Any other
   * registry implementation makes every method of this class fail with ClassCastException.
   */
  private ExtensionManager getExtensionManager()
  {
    ExtensionRegistryService er = (ExtensionRegistryService) ExtensionRegistryFactory.getInstance();

    return er.getExtensionManager();
  }
}
