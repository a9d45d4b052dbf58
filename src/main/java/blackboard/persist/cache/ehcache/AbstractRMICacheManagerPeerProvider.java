/*
 * Wraps Ehcache's manual RMI peer provider and delegates every CacheManagerPeerProvider method to
 * it, while adding a set of base RMI URLs for remote nodes. An inner listener registered on the
 * cache manager turns each cache addition or removal into a registration or unregistration. It
 * does this for baseUrl/cacheName under every known base URL. Subclasses fill the base URL set and
 * can reach the manager directly.
 */
package blackboard.persist.cache.ehcache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.ManualRMICacheManagerPeerProvider;
import net.sf.ehcache.event.CacheManagerEventListener;

/**
 * Base class for creating Blackboard-specific CacheManagerPeerProvider
 * implementations that can set up URLs for remote peers.
 */
public abstract class AbstractRMICacheManagerPeerProvider
    implements CacheManagerPeerProvider
{

  protected final CacheManager _cacheManager;
  private final CacheManagerPeerProvider _delegate;
  /**
   * These are base URLs without cache names; a peer URL is built by appending "/" and a cache
   * name, so //host:40001 with coreCache gives //host:40001/coreCache.
   */
  protected final Set<String> _baseRmiUrls;

  public AbstractRMICacheManagerPeerProvider(CacheManager cacheManager)
  {
    _cacheManager = cacheManager;
    _delegate = new ManualRMICacheManagerPeerProvider();
    _baseRmiUrls = new HashSet<String>();

    // Because this registration happens at construction, each cache the manager adds later is
    // announced to the delegate for every base URL present at that moment.
    CacheManagerEventListener listener = new SemiAutoCacheManagerEventListener();
    _cacheManager.getCacheManagerEventListenerRegistry()
        .registerListener(listener);
  }

  public void addBaseRmiUrl(String baseRmiUrl)
  {
    // This only records the URL; caches that were already added are not registered for it here,
    // only caches added afterwards.
    _baseRmiUrls.add(baseRmiUrl);
  }

  public Set<String> getBaseRmiUrls()
  {
    // Returns the set itself rather than a copy, so changes made through it affect later
    // registrations.
    return _baseRmiUrls;
  }


  @Override
  public void dispose() throws CacheException
  {
    _delegate.dispose();
  }

  @Override
  public String getScheme()
  {
    return _delegate.getScheme();
  }

  @Override
  public long getTimeForClusterToForm()
  {
    return _delegate.getTimeForClusterToForm();
  }

  @Override
  public void init()
  {
    _delegate.init();
  }

  @Override
  public List<CachePeer> listRemoteCachePeers(Ehcache cache)
      throws CacheException
  {
    List<CachePeer> peers = _delegate.listRemoteCachePeers(cache);
    return peers;
  }

  @Override
  public void registerPeer(String rmiUrl)
  {
    _delegate.registerPeer(rmiUrl);
  }

  @Override
  public void unregisterPeer(String rmiUrl)
  {
    _delegate.unregisterPeer(rmiUrl);
  }

  /**
   * Listen for cache additions and removals and update the provider.
   */
  private class SemiAutoCacheManagerEventListener implements CacheManagerEventListener
  {
    @Override
    public void notifyCacheAdded(String cacheName)
    {
      for (String baseRmiUrl : _baseRmiUrls)
      {
        // With two base URLs and the cache coreCache, this loop registers two peer URLs, one per
        // node.
        String rmiUrl = baseRmiUrl + "/" + cacheName;
        registerPeer(rmiUrl);
      }
    }

    @Override
    public void notifyCacheRemoved(String cacheName)
    {
      for (String baseRmiUrl : _baseRmiUrls)
      {
        String rmiUrl = baseRmiUrl + "/" + cacheName;
        unregisterPeer(rmiUrl);
      }
    }

    @Override
    public void init() throws CacheException
    {
      // do nothing
    }

    @Override
    public Status getStatus()
    {
      // indicate that the listener is alive
      return Status.STATUS_ALIVE;
    }

    @Override
    public void dispose() throws CacheException
    {
      // do nothing
    }

  }

}
