/*
 * Finds the self and peer service, returning it only when the Bb selfpeer plug-in exists with
 * AVAILABLE status and at least one extension is registered under the self-peer extension point;
 * in every other case the result is null, so callers must check for it.
 */
package blackboard.platform.selfpeer;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.CollectionUtils;

import java.util.Collection;

public class SelfPeerServiceFactory
{
  public static SelfPeerService getSelfPeerServiceService()
  {
    SelfPeerService selfPeerService = null;
    if (isSelfPeerAvailable())
    {
      Collection<SelfPeerService> providers = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.selfPeerService");
      if (CollectionUtils.notEmpty(providers)) {
        // With several providers registered, the first in the collection's iteration order is
        // used.
        selfPeerService = providers.iterator().next();
      }
    }
    return selfPeerService;
  }
  
  private static boolean isSelfPeerAvailable()
  {
    PlugIn plugIn = PlugInManagerFactory.getInstance()
      .getPlugIn("Bb", "selfpeer");
    if (null == plugIn) {
      return false;
    }
    return plugIn.getStatus() == PlugIn.Status.AVAILABLE;
  }
}
