/*
 * Returns the first item analysis service registered under the extension point, or a null-object
 * service when none is registered.
 */
package blackboard.platform.itemanalysis;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

public class ItemAnalysisServiceFactory
{
  private static final String EXTENSION_POINT = "blackboard.platform.itemAnalysisService";

  public static ItemAnalysisService getInstance()
  {
    Collection<ItemAnalysisService> extensions = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT, true);

    // With several extensions, the registry's iteration order decides which one is chosen.
    if (!extensions.isEmpty())
      return extensions.iterator().next();

    return new NullItemAnalysisService();
  }
}
