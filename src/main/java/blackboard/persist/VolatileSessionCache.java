package blackboard.persist;

import blackboard.platform.api.PublicAPI;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton cache permitting any object to be cached by a string key. Values are held softly, so
 * they may be dropped under memory pressure.
 */
@PublicAPI
public final class VolatileSessionCache {

  /**
   * Soft values let the garbage collector drop entries, so a get after a put may still return
   * null.
   */
  protected Cache<String, Object> _wMap =
      CacheBuilder.newBuilder().softValues().build();


  /**
   * Every key is prefixed, so flushByKey matches against "volatile:key:" plus the caller's key.
   */
  private static final String ID_KEY_PREFIX = "volatile:key:";

  // --> Singleton
  enum Singleton {

    INSTANCE;
    private final VolatileSessionCache sessionCache = new VolatileSessionCache();

    Singleton getInstance() {
      return INSTANCE;
    }

    private VolatileSessionCache getVolatileSessionCache() {
      return sessionCache;
    }

  }


  private VolatileSessionCache() {}

  /**
   * Returns the singleton instance for this cache.
   * 
   * @return the singleton instance for this cache
   */
  public static VolatileSessionCache getInstance() {
    // The enum holds the one instance, so it is created once and safely even when first reached
    // from several threads.
    return Singleton.INSTANCE.getVolatileSessionCache();
  }

  /**
   * Return an object by key. Will return null if the key does not exist.
   * 
   * @param key the key of the object
   * @return the cached object, or null
   */
  public Object getObjectByKey(String key) {
    return _wMap.getIfPresent(ID_KEY_PREFIX + key);
  }

  /**
   * Puts an object into the cache by key.
   * 
   * @param obj the object to put into the cache
   * @param key the key of the object to put in cache
   */
  public void putObjectInCache(Object obj, String key) {
    _wMap.put(ID_KEY_PREFIX + key, obj);
  }

  /**
   * Flushes all entries in the session cache.
   */
  public void flushAll() {
    _wMap.invalidateAll();
  }

  /**
   * Flush objects (if present) whose cache key contains the given key. If there's more than one
   * matching object, all of them are removed.
   * 
   * @param key the key of the object to remove from cache.
   */
  public void flushByKey(String key) {
    // Matching keys are copied first and removed in a second pass so the key view is not changed
    // while it is being iterated.
    final Set<String> keySet = _wMap.asMap().keySet();
    final Set<String> mySet = new HashSet<String>();
    for (String keyObj : keySet) {
      // Substring match: flushing "a" also removes "ab" and any key whose prefix contains it, and
      // an empty key removes everything.
      if (keyObj.contains(key)) {
        mySet.add(keyObj);
      }
    }
    for (String keyObj : mySet) {
      _wMap.invalidate(keyObj);
    }
  }

  /**
   * Returns the request parameter specified by <code>param</code>.
   * 
   * @param request the request to look for the parameter
   * @param param the parameter name to find
   * @return the request parameter specified by <code>param</code>
   */
  public static String getKey(HttpServletRequest request, String param) {
    // Reads the request only; nothing here stores or looks up the cache.
    return request.getParameter(param);
  }

}
