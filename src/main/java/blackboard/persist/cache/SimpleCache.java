/*
 * Base class for caches that live as named regions in the shared CacheEh service, registering
 * those regions lazily.
 */
package blackboard.persist.cache;

import blackboard.persist.CacheEh;

public abstract class SimpleCache {

  private final String[] _cacheNames;
  private boolean _initialized;


  protected SimpleCache(String... cacheNames)
  {
    _cacheNames = cacheNames;
  }

  protected CacheEh getCache()
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();

    // Regions are added only on the first getCache call per instance; later calls skip addCache.
    if (!_initialized)
    {
      for (String cacheName : _cacheNames)
      {
        cache.addCache(cacheName);
      }
      _initialized = true;
    }

    return cache;
  }



}
