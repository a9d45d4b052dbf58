/*
 * Peer provider that learns its base RMI URLs from the PeerDiscoveryManager under the ehcache_rmi
 * service id. At construction it subscribes a listener and seeds the URL set from the peers
 * already found. After that, the listener adds or removes URLs as peers come and go. While the
 * manager is alive, it also registers or unregisters baseUrl/cacheName for each existing cache.
 * When this node resumes, the listener flushes the caches through CacheEhService.
 */
package blackboard.persist.cache.ehcache;

import blackboard.persist.cache.CacheEhService;
import blackboard.platform.discovery.PeerDiscoveryManager;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.discovery.PeerEventListener;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;

import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

public class AutomaticRMICacheManagerPeerProvider
    extends AbstractRMICacheManagerPeerProvider
{

  private final EhcachePeerEventListener _peerEventListener;

  public AutomaticRMICacheManagerPeerProvider(CacheManager cacheManager)
  {
    super(cacheManager);

    try
    {
      // This runs during construction, so an override of createPeerEventListener would see its own
      // subclass fields still unset.
      _peerEventListener = createPeerEventListener();
      PeerDiscoveryManager peerMgr = PeerDiscoveryManagerFactory.getInstance();
      peerMgr.registerEventListener(_peerEventListener);

      List<PeerService> services = peerMgr.findPeers(getServiceId(), false);

      for (PeerService service : services)
      {
        // Each peer's payload is its base RMI URL, the value that
        // AutomaticRMICacheManagerPeerListener publishes when its registry starts.
        addBaseRmiUrl(service.getPayload());
      }
    }
    catch (RuntimeException e)
    {
      // Discovery failures are logged and rethrown, so no provider is created when discovery
      // fails.
      LogServiceFactory.getInstance().logError("Peer discovery failed", e);
      throw e;
    }

  }

  protected String getServiceId()
  {
    return AutomaticRMICacheManagerPeerListener.SERVICE_ID;
  }

  protected EhcachePeerEventListener createPeerEventListener()
  {
    return new EhcachePeerEventListener();
  }

  protected EhcachePeerEventListener getPeerEventListener()
  {
    return _peerEventListener;
  }

  /**
   * Listen for peer updates and update the provider.
   * 
   * When the node resumes, all caches on this node are flushed.
   */
  protected class EhcachePeerEventListener implements PeerEventListener
  {

    @Override
    public boolean listenToSelf()
    {
      // Skipping this node's own announcement keeps it from registering itself as a peer.
      return false;
    }

    @Override
    public boolean listensToService(String serviceId)
    {
      return AutomaticRMICacheManagerPeerListener.SERVICE_ID.equals(serviceId);
    }

    @Override
    public void peerAdded(PeerService service)
    {
      String baseRmiUrl = service.getPayload();
      LogServiceFactory.getInstance().logInfo("Adding cache peer " + baseRmiUrl);

      // The URL is recorded even when the manager is not alive, so caches added later still pick
      // it up through the base listener.
      _baseRmiUrls.add(baseRmiUrl);

      // Peer registration for existing caches is skipped unless the cache manager reports
      // STATUS_ALIVE.
      if (!getCacheStatus().equals(Status.STATUS_ALIVE))
        return;

      for (String cacheName : getCacheNames())
      {
        registerPeer(baseRmiUrl + "/" + cacheName);
      }
    }

    @Override
    public void peerRemoved(PeerService service)
    {
      String baseRmiUrl = service.getPayload();
      LogServiceFactory.getInstance().logInfo("Removing cache peer " + baseRmiUrl);

      _baseRmiUrls.remove(baseRmiUrl);

      if (!getCacheStatus().equals(Status.STATUS_ALIVE))
        return;

      for (String cacheName : getCacheNames())
      {
        unregisterPeer(baseRmiUrl + "/" + cacheName);
      }
    }

    @Override
    public void nodeResumed()
    {
      LogServiceFactory.getInstance().logInfo("AutomaticRMICacheManagerPeerProvider: Flushing all caches");

      // The flush goes through CacheEhService rather than through _cacheManager.
      CacheEhService.Factory.getInstance().flushCache();
    }

    protected Status getCacheStatus()
    {
      return _cacheManager.getStatus();
    }

    protected String[] getCacheNames()
    {
      return _cacheManager.getCacheNames();
    }

  }

}
