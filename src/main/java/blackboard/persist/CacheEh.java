package blackboard.persist;

import java.util.List;
import java.util.Set;

/**
 * This is the componentized cache interface that calls into ehcache
 *
 */
public interface CacheEh {
   /**
    * no-op if cache name has been used;
    * cache acts as idle timeout cache; any time an entry is not accessed, it will be discarded
    * @param cacheName
    */
   public void addCache(String cacheName);
   /**
    * no-op if cache name has been used
    * @param name
    * @param cacheProp
    */
   public void addCache(String name, CacheProperties cacheProp);
   /**
    * no op if cache not exists
    * @param cacheName
    */
   public void removeCache(String cacheName);

   /**
    * Same as the four-argument put; whether it goes to disk is left to the implementation.
    */
   public void put(String cacheName, String key, Object obj);

   public void put(String cacheName, String key, Object obj, boolean isDisk);
   /**
    * return null if not exists.
    * @param cacheName
    * @param key
    * @return obj
    */
   public Object get(String cacheName, String key);
   
   /**
    * Gives the time the entry was created, which callers can compare with a signal's last-modified
    * time.
    */
   public long getCreationTime(String cacheName, String key);

   public void flush(String cacheName, String key);

   /**
    * Removes every key in the cache that begins with the given prefix.
    */
   public void flushStartsWith(String cacheName, String prefix);

   public void flushAll(String cacheName);
   /**
    * 
    * @param cacheName
    * @param flushDisk - flush persisted data also if set to true.
    */
   public void flushAll(String cacheName, boolean flushDisk);

   /**
    * True once a cache of this name has been added, even if it has no entries.
    */
   public boolean exists(String cacheName);
   /**
    * could be void/immutable cache that has no keys; ok
    * could be not-exists; throw exception
    * @param cacheName
    * @return key list
    */
   public List<String> getKeys(String cacheName);
   /**
    * @return set of all cache names
    */
   public Set<String> getCacheNames();
   /**
    * Stops the cache.
    */
   public void stopCache();
   /**
    * persistent cache will have a file that is valid when cache is not stale.
    					not including instance cache.
    * @param cacheName
    * @return
    */
   public boolean isPersistent(String cacheName);

   /**
    * Returns the properties the cache was added with.
    */
   public CacheProperties getCacheProperties(String cacheName);
   
   /**
    * enable a cache that's disabled.
    * @param cacheName
    */
   public void enableCache(String cacheName);
   
   /**
    * disable a cache so that calls to put, get, flush etc. are just ignored to express
    * no caching desired.
    * @param cacheName
    */
   public void disableCache(String cacheName);
}
