package blackboard.persist;

import blackboard.data.Identifiable;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract cache for Lists.  The uniqueness of a List is determined by the 
 * combination of the following levels of keys:
 * <ol>
 * <li>Cache name prefix - supplied by the sub-class.</li>
 * <li>Class name - the name of the class that will be used to create the list of objects.</li>
 * <li>Method name - the name of the method that is specific in the collected list of objects.</li>
 * <li>Cache key - a combination of specific Id's that then produce the List that is unique to their
 * respective id's.</li>
 * </ol>
 */
public abstract class AbstractListCache<T extends Identifiable>
{
  /**
   * Marker written for a null argument, so a null key part still yields a distinct, stable key
   * instead of the text "null" from toString.
   */
  protected static final String NULL_KEY_PART = "#null#";
  /**
   * Key used when no arguments are given; a call with no args and one with an empty array share
   * this entry.
   */
  protected static final String NO_KEY = "#nokey#";
  /**
   * Multi-character delimiter makes accidental collisions between key parts less likely than a
   * single dot would, e.g. ("a","b") becomes "a#.#b".
   */
  protected static final String KEY_PART_DELIMITER = "#.#";

  /**
   * Caches by cache name.
   */
  private final Map<String, Cache> _cacheMap = new ConcurrentHashMap<String, Cache>(16, 0.9f, 1);

  /**
   * Get cache name prefix.
   * @return cache name prefix
   */
  public abstract String getCacheNamePrefix();

  /**
   * Get List from cache.
   * @param className name of the class to get objects from
   * @param methodName name of the method to get objects from
   * @param args arguments unique to the requested list
   * @return List from cache, or null if not found
   */
  public List<T> getList(String className, String methodName, Object...args)
  {
    // Both names form the cache set name, so empty values would merge unrelated lists into one
    // cache set; an empty name fails with IllegalStateException.
    Preconditions.checkState(StringUtil.notEmpty(className));
    Preconditions.checkState(StringUtil.notEmpty(methodName));
    return getCache(className, methodName).getList(getCacheKey(args));
  }

  /**
   * Put List into cache.
   * @param value List to cache
   * @param className name of the class to put objects from
   * @param methodName name of the method to put objects from
   * @param doNotNotifyCacheReplicators true if no need to notify cache replicators
   * @param args arguments unique to the requested list
   */
  public void putList(List<T> value, String className, String methodName, boolean doNotNotifyCacheReplicators, Object...args)
  {
    Preconditions.checkState(StringUtil.notEmpty(className));
    Preconditions.checkState(StringUtil.notEmpty(methodName));
    getCache(className, methodName).putList(getCacheKey(args), value, doNotNotifyCacheReplicators);
  }

  /**
   * Flush specific List from cache.
   * @param className name of the class to flush objects from
   * @param methodName name of the method to flush objects from
   * @param args key values
   */
  public void flushList(String className, String methodName, Object...args)
  {
    Preconditions.checkState(StringUtil.notEmpty(className));
    Preconditions.checkState(StringUtil.notEmpty(methodName));
    getCache(className, methodName).flushList(getCacheKey(args));
  }

  /**
   * Flushes all cache for the cache set.
   * @param className name of the class to flush objects from
   * @param methodName name of the method to flush objects from
   */
  public void flushAll(String className, String methodName)
  {
    // Unlike the other entry points, names are not checked here, so an empty name creates or
    // flushes a cache set such as "prefix..".
    getCache(className, methodName).flushAll();
  }

  ////////////////////
  // Private Helpers
  ////////////////////

  /**
   * Get the cache set
   * @param className name of the class to flush objects from
   * @param methodName name of the method to flush objects from
   * @return cache set
   */
  private Cache getCache(String className, String methodName)
  {
    String cacheName = getCacheName(className, methodName);

    // Double-checked creation: the fast path reads the concurrent map without locking; the second
    // lookup inside the lock stops two threads from each creating and registering a Cache for one
    // name.
    Cache cache = _cacheMap.get(cacheName);
    if (cache == null)
    {
      // Locks on the class, so creation is serialized across every subclass instance, not just
      // this one.
      synchronized (AbstractListCache.class)
      {
        if ((cache = _cacheMap.get(cacheName)) == null)
        {
          cache = new Cache(cacheName);
          _cacheMap.put(cacheName, cache);
        }
      }
    }
    
    return cache;
  }

  /**
   * Returns the cache set name.
   */
  private String getCacheName(String className, String methodName)
  {
    // Example: prefix "ews", class "Rule", method "byCourse" gives "ews.Rule.byCourse".
    return getCacheNamePrefix() + "." + className + "." + methodName;
  }

  /**
   * Gets a cache key based on the specified key part values.
   */
  private String getCacheKey(Object...args)
  {
    String key;

    // Order of arguments matters: (a, b) and (b, a) produce different keys.
    if (args == null || args.length == 0)
    {
      key = NO_KEY;
    }
    else
    {
      StringBuilder keyBuf = new StringBuilder();
      for (Object arg : args)
      {
        if (keyBuf.length() > 0)
        {
          keyBuf.append(KEY_PART_DELIMITER);
        }
        if (arg == null)
        {
          keyBuf.append(NULL_KEY_PART);
        }
        else if (arg instanceof Id)
        {
          // Ids use their external string so equal Ids map to the same key regardless of instance.
          keyBuf.append(((Id) arg).getExternalString());
        }
        else if (arg instanceof String)
        {
          keyBuf.append((String) arg);
        }
        else
        {
          keyBuf.append(arg.toString());
        }
      }
      key = keyBuf.toString();
    }

    return key;
  }

  /**
   * Cache the resulting List, if necessary.
   */
  public abstract class ListCachingCallable
  {
    /**
     * Executes the ListCaching query.  It will first pull from cache, and if a List doesn't
     * exist, it will call load(), then put the object into cache.
     *
     * @param className    the name of the class to put in the cache
     * @param methodName   the name of the method to put in the cache
     * @param doNotNotifyCacheReplicators  true if no need to notify cache replicators
     * @param keys         the id's for the specific entry in the cache
     * @return List
     * @throws PersistenceException if a persistence exception occurs
     */
    public List<T> execute(String className, String methodName, boolean doNotNotifyCacheReplicators, Object...keys) throws PersistenceException
    {
      // A cached empty list is returned as is; only a missing entry (null) triggers load, so load
      // results of null are never cached and will reload on every call.
      List<T> tList = getList(className, methodName, keys);
      if (tList == null)
      {
        // not in the cache -- load from persistent storage
        tList = load();

        // cache the returned List
        putList(tList, className, methodName, doNotNotifyCacheReplicators, keys);
      }
      return tList;
    }

    /**
     * Loads the List from persistent storage.  All sub-classes must implement this
     * method for ListCaching to occur.
     *
     * @return the loaded List
     * @throws PersistenceException if a persistence error occurs
     */
    public abstract List<T> load() throws PersistenceException;

  }

  /**
   * Object cache for a single cache name.
   */
  private class Cache extends AbstractObjectCache<T>
  {
    /**
     * Each distinct class/method pair gets its own Cache instance holding its cache set name.
     */
    private final String _cacheName;

    Cache(String cacheName)
    {
      _cacheName = cacheName;
    }

    /**
     * Overrides only widen access so the outer class can reach these protected methods.
     */
    @Override
    public List<T> getList(String key)
    {
      return super.getList(key);
    }

    @Override
    protected void putList(String key, List<T> tList, boolean doNotNotifyCacheReplicators)
    {
      super.putList(key, tList, doNotNotifyCacheReplicators);
    }

    @Override
    protected String getCacheName()
    {
      return _cacheName;
    }
  }

}
