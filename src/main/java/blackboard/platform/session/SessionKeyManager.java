/*
 * Process-wide registry of session key caches held by cache name, used to remove one session's
 * entries from every registered cache in a single call.
 */
package blackboard.platform.session;

import java.util.concurrent.ConcurrentHashMap;

public class SessionKeyManager
{
  private static final SessionKeyManager INSTANCE = new SessionKeyManager();
  
  private ConcurrentHashMap<String, ISessionKeyCache> _map;
  
  private SessionKeyManager()
  {
    // Concurrency level 1 sizes the map for a single updating thread; reads do not lock.
    _map = new ConcurrentHashMap<String,ISessionKeyCache>(16, 0.9f, 1);
  }
  
  public static final SessionKeyManager getInstance()
  {
    return INSTANCE;
  }
  
  public void registerCache(ISessionKeyCache cache)
  {
    // Registering a second cache under the same name replaces the first.
    _map.put(cache.getCacheName0(), cache);
  }
  
  public boolean isCacheRegistered(String cacheName)
  {
    return _map.containsKey(cacheName);
  }
  
  public void flushAll(BbSession session)
  {
    for(ISessionKeyCache cache : _map.values())
    {
      cache.flushAll(session);
    }
  }
}
