package blackboard.persist.registry.impl;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.CacheEh;
import blackboard.persist.cache.SimpleCache;

import java.util.List;

/**
 * Cache used by the system registry persisters and loaders
 *
 */
public class SystemRegistryCache extends SimpleCache
{
  /**
   * This name is both the region name and the first argument of every cache call below.
   */
  public static final String CACHE_NAME = "systemRegistryCache";

  // Static singleton instance of SystemRegistryCache
  private final static SystemRegistryCache systemRegistryCache = new SystemRegistryCache();

  /**
   * The constructor is private so getInstance is the only instance and all loaders and persisters
   * share one region.
   */
  private SystemRegistryCache()
  {
    super(CACHE_NAME);
  }

  /**
   * Standard accessor method for SystemRegistryCache.
   * 
   * @return SystemRegistryCache
   */
  public final static SystemRegistryCache getInstance()
  {
    return systemRegistryCache;
  }

  /**
   * Gets the specified entry from the cache.
   * 
   * @param key
   *          The entry key
   * @return
   * @throws Exception
   */
  public SystemRegistryEntry getEntryByKey(String key) throws Exception
  {
    return (SystemRegistryEntry) getCache().get(CACHE_NAME, key);
  }

  /**
   * Accesses the cache and returns a list of all entry keys.
   * 
   * @return A list of all registry key from the cache.
   * @throws Exception
   */
  public List<String> getKeys() throws Exception
  {
    return getCache().getKeys(CACHE_NAME);
  }

  /**
   * Puts the specified entry into the cache.
   * 
   * @param entry
   */
  public void putEntryInCache(SystemRegistryEntry entry)
  {
    // The entry key becomes the cache key, so a new put replaces any earlier entry with the same
    // key.
    String cacheKey = entry.getKey();
    CacheEh cache = getCache();
    cache.put(CACHE_NAME, cacheKey, entry);
  }

  /**
   * Removes a single entry from the cache.
   * 
   * @param cacheKey
   *          The key of the entry to be removed.
   * @throws Exception
   */
  public void flushEntryByKey(String cacheKey) throws Exception
  {
    // The entry is looked up first, so flush is issued only for keys that are actually present.
    CacheEh cache = getCache();
    SystemRegistryEntry entry = (SystemRegistryEntry) cache.get(CACHE_NAME, cacheKey);
    if(entry != null)
    {
      cache.flush(CACHE_NAME, cacheKey);
    }
  }

  /**
   * Flushes the entire <code>SystemRegistryCache</code>.
   */
  public void flushAllRegistries()
  {
    getCache().flushAll(CACHE_NAME);
  }
}
