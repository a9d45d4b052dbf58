/*
 * Peer provider that uses the base class unchanged; its base RMI URLs are supplied through
 * addBaseRmiUrl.
 */
package blackboard.persist.cache.ehcache;

import net.sf.ehcache.CacheManager;

public class SemiAutomaticRMICacheManagerPeerProvider
    extends AbstractRMICacheManagerPeerProvider
{

  public SemiAutomaticRMICacheManagerPeerProvider(CacheManager cacheManager)
  {
    super(cacheManager);
  }

}
