/*
 * Finds the wiki provider only when the wiki plug-in is installed and available, and otherwise
 * returns null.
 */
package blackboard.platform.wiki;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.CollectionUtils;

import java.util.Collection;

public class LearnWikiServiceFactory
{
  public static LearnWikiService getLearnWikiService()
  {
    LearnWikiService wikiService = null;
    // The registry is only consulted after the plug-in check passes, so a disabled plug-in yields
    // null even if a provider is registered.
    if(isWikiAvailable())
    {
      Collection<LearnWikiService> providers = ExtensionRegistryFactory.getInstance().getExtensions(LearnWikiService.EXTENSION_POINT);
      if(CollectionUtils.notEmpty(providers))
      {
        // With several providers, the one returned depends on the collection's iteration order.
        wikiService = providers.iterator().next();
      }
    }

    return wikiService;
  }

  public static boolean isWikiAvailable()
  {
    // Checked on every call with no caching, so a status change is seen at once.
    PlugIn plugIn = PlugInManagerFactory.getInstance().getPlugIn("Bb", "wiki");
    if (null == plugIn)
    {
      return false;
    }
    // Any status other than AVAILABLE counts as not available.
    return (plugIn.getStatus() == PlugIn.Status.AVAILABLE);
  }
}
