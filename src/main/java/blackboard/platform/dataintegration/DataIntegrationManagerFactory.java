package blackboard.platform.dataintegration;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.dataintegration.impl.InternalDataIntegrationManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * <p>
 * Used to retrieve the <code>DataIntegrationManager</code> implementation.
 * </p>
 *
 */
@PublicAPI
public class DataIntegrationManagerFactory
{

  /**
   * retrieve Data integration manager interface
   *
   * @return the manager, or null if no extension is registered
   */
  public static DataIntegrationManager getInstance()
  {
    // The cast assumes the extension registered under this handle is an
    // InternalDataIntegrationManagerFactory; any other registered type fails with
    // ClassCastException.
    InternalDataIntegrationManagerFactory extension = (InternalDataIntegrationManagerFactory)ExtensionRegistryFactory.getInstance()
      .getExtension("blackboard.platform.internalDataIntegrationManagerFactory");

    if(extension != null)
    {
      return extension.getInstance();
    }

    // Callers must check for null, which means no implementation is registered.
    return null;
  }
}
