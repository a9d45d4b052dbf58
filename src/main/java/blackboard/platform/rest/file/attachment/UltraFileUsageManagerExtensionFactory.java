/*
 * Returns the registered default file usage manager extension, looked up by a fixed id on every
 * call. The result is wrapped by TransactionInterfaceFactory, so callers get that proxy and not
 * the raw extension.
 */
package blackboard.platform.rest.file.attachment;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

public class UltraFileUsageManagerExtensionFactory
{
  private static final String EXTENSION_ID = "blackboard.taglib.defaultUltraFileUsageManager";

  public static UltraFileUsageManagerExtension getInstance()
  {
    UltraFileUsageManagerExtension ext = (UltraFileUsageManagerExtension) ExtensionRegistryFactory.getInstance().getExtension(EXTENSION_ID);
    return TransactionInterfaceFactory.getInstance(UltraFileUsageManagerExtension.class, ext);
  }
}
