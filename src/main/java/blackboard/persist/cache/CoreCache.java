/*
 * Provides one shared cache region named coreCache on top of the CacheEh service. Each read, write
 * and flush passes the region name along with the key, and the inherited getCache registers the
 * region on first use. The CacheKey overloads store and read under the key's hash key, so a value
 * stored with addEntry can also be found by passing that hash string to getValue(String). The
 * clear method removes keys chosen by a loader filter in two passes.
 */
package blackboard.persist.cache;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CoreCache abstracts away direct interface with EhCache.
 */
public class CoreCache extends SimpleCache
{
  private static final LogService LOG = LogServiceFactory.getInstance();
  private static final String CACHE_NAME = "coreCache";
  private static CoreCache INSTANCE;

  private CoreCache()
  {
    super(CACHE_NAME);
  }

  public static CoreCache getInstance()
  {
    // The instance is created on the first call and reused after that.
    if (null == INSTANCE)
    {
      INSTANCE = new CoreCache();
    }

    return INSTANCE;
  }

  public Object getValue(String key)
  {
    return getCache().get(CACHE_NAME, key);
  }

  public Object getValue(CacheKey key)
  {
    // The same CacheKey must produce the same hash string on put and get, or the lookup misses.
    return getCache().get(CACHE_NAME, key.getHashKey());
  }

  public void putInCache(String key, Object value)
  {
    getCache().put(CACHE_NAME, key, value);
  }

  public void addEntry(CacheKey key, Object value)
  {
    getCache().put(CACHE_NAME, key.getHashKey(), value);
  }

  public void flushEntry(String key)
  {
    getCache().flush(CACHE_NAME, key);
  }

  public void flushStartsWith(String prefix)
  {
    getCache().flushStartsWith(CACHE_NAME, prefix);
  }

  public void flushAll()
  {
    LOG.log("Default Cache flushing all", LogService.Verbosity.DEBUG);
    getCache().flushAll(CACHE_NAME);
  }

  /**
   * Clears the cache when key objects match the filter.
   */
  public void clear(FilterCacheByLoader filter)
  {
    // Keys are collected in a first pass and flushed in a second, so nothing is flushed while the
    // key list is being walked.
    List<String> keys = getCache().getKeys(CACHE_NAME);

    String str = null;
    List<String> keysToRemove = new ArrayList<String>();
    for (int i = 0; i < keys.size(); i++) {

      str = keys.get(i);
      if (filter.passesFilters(str))
      {
        keysToRemove.add(str);
      }
      else
      {
        //not a direct match, so check to see if it has one of the overlapping loader names
        for (Iterator<String> it = filter.getLoaderNames().iterator(); it.hasNext();)
        {
          String loadername = it.next();
          // This is a substring match, so any key that holds a loader name anywhere in it is
          // removed, even if it failed the filter.
          if (str.contains(loadername))
          {
            keysToRemove.add(str);
          }
        }
      }
    }

    CacheEh cache = getCache();
    for (String key : keysToRemove)
    {
      cache.flush(CACHE_NAME, key);
    }
  }
}
