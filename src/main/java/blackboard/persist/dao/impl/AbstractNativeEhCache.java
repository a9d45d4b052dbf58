/*
 * Wraps one named Ehcache cache as a typed key/value store for subclasses to build on. The native
 * cache is created lazily: getNativeCache gets a CacheManager that is built once, and if the named
 * cache is missing it registers it through the CacheEhService under a lock and then calls the
 * cacheAdded hook. Every put overload ends in putInternal, which picks putIfAbsent, putQuiet or
 * put on the native cache. Reads, removals, key listing and per-key locks also go through
 * getNativeCache, so any of them can trigger creation.
 */
package blackboard.persist.dao.impl;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.cache.CacheEhService;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;

public abstract class AbstractNativeEhCache<K, V> {
  private final CacheEhService _cacheService;
  private final String _cacheName;
  private final Configuration _config;
  private final Supplier<CacheManager> _cacheManagerSupplier;
  private final Optional<CacheProperties> _cacheProperties;

  protected AbstractNativeEhCache(final String cacheName, final CacheEhService cacheService, final Optional<CacheProperties> cacheProperties) {
    // The supplier reads _config only when get first runs, so assigning _config later in the
    // constructor still works; memoizing means CacheManager.create runs at most once per instance.
    _cacheManagerSupplier = Suppliers.memoize(new Supplier<CacheManager>() {
      @Override
      public CacheManager get() {
        return CacheManager.create(_config);
      }
    });

    _cacheName = Preconditions.checkNotNull(cacheName);
    _cacheService = Preconditions.checkNotNull(cacheService);
    _cacheProperties = Preconditions.checkNotNull(cacheProperties);

    _config = new Configuration();
    _config.setName("CacheEhImpl");
  }

  protected final Cache getNativeCache() {
    CacheManager manager = _cacheManagerSupplier.get();
    Cache cache = manager.getCache(_cacheName);
    // Double-checked lookup: the common hit path takes no lock, and a miss re-checks under the
    // instance lock so two threads of this instance do not both add the cache.
    if (null == cache) {
      synchronized(this) {
        cache = manager.getCache(_cacheName);
        if (null == cache) {
          // register this cache with the CacheEhService
          CacheEh cacheEh = _cacheService.getCache();
          // Properties passed to the constructor win; otherwise the overridable getCacheProperties
          // supplies them, by default holding just the cache name.
          CacheProperties cacheProperties = _cacheProperties.isPresent() ?  _cacheProperties.get() : getCacheProperties(_cacheName);
          cacheEh.addCache(_cacheName, cacheProperties);
          // The cache is read back from the manager after registration and fails with
          // NullPointerException if the manager still lacks it.
          cache = Preconditions.checkNotNull(manager.getCache(_cacheName), "The cache manager returned null for a newly added cache");
          // Runs inside the lock, once per cache created by this instance, before the cache is
          // returned to anyone.
          cacheAdded(cache);
        }
      }
    }

    return cache;
  }

  protected void cacheAdded(Cache cache) {

  }

  protected CacheProperties getCacheProperties(String cacheName) {
    return new CacheProperties(cacheName);
  }

  public final String getCacheName() {
    // Even reading the name forces the native cache to exist.
    return getNativeCache().getName();
  }

  /**
   * Add to cache using default ttl/ttsi
   *
   * @param key
   * @param value
   */
  public final void put(K key, V value) {
    put(key, value, false);
  }

  public final void put(K key, V value, boolean eternal) {
    // The shorter overloads default doNotNotifyCacheReplicators to true: put(k, v) becomes
    // putInternal(k, v, false, false, false, true).
    put(key, value, eternal, true);
  }

  /**
   * Add to cache overriding default ttl/tti
   *
   * @param key
   * @param value
   * @param eternal
   * @param doNotNotifyCacheReplicators
   */
  public final void put(K key, V value, boolean eternal, boolean doNotNotifyCacheReplicators) {
    putInternal(key, value, false, false, eternal, doNotNotifyCacheReplicators);
  }

  /**
   * Add to cache without notifying cache loaders or replicators
   *
   * @param key
   * @param value
   */
  public final void putQuiet(K key, V value) {
    putQuiet(key, value, false);
  }

  /**
   * Add to cache without notifying cache loaders or replicators can override default TTL settings
   *
   * @param key
   * @param value
   * @param eternal
   */
  public final void putQuiet(K key, V value, boolean eternal) {
    putInternal(key, value, false, true, eternal, true);
  }

  /**
   * Adds an item to the cache, if and only if there is no item currently in the cache matching the key. This is the atomic equivalent to:
   * boolean added;
   * if(!cache.isKeyInCache(key))
   *     added = cache.put(new Element(key, value));
   *
   * @param key
   * @param value
   */
  public final void putIfAbsent(K key, V value) {
    putIfAbsent(key, value, false);
  }

  public final void putIfAbsent(K key, V value, boolean eternal) {
    putIfAbsent(key, value, eternal, true);
  }

  public final void putIfAbsent(K key, V value, boolean eternal, boolean doNotNotifyCacheReplicators) {
    putInternal(key, value, true, false, eternal, doNotNotifyCacheReplicators);
  }

  protected void putInternal(K key, V value, boolean onlyIfAbsent, boolean quiet, boolean eternal, boolean doNotNotifyCacheReplicators) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    // The public overloads never pass both flags as true; this guards subclass calls, since
    // putIfAbsent and putQuiet are separate native calls.
    Preconditions.checkArgument(!onlyIfAbsent || !quiet, "onlyIfAbsent and quiet are mutually exclusive");

    Element element = new Element(key, value);
    // Without eternal the element keeps the cache's default time-to-live and time-to-idle.
    if (eternal) {
      element.setEternal(true);
    }

    Cache cache = getNativeCache();
    // onlyIfAbsent is checked first, then quiet; the quiet branch does not use
    // doNotNotifyCacheReplicators.
    if (onlyIfAbsent) {
      cache.putIfAbsent(element, doNotNotifyCacheReplicators);
    }
    else if (quiet) {
      cache.putQuiet(element);
    }
    else {
      cache.put(element, doNotNotifyCacheReplicators);
    }
  }

  @SuppressWarnings("unchecked")
  public Optional<V> get(K key) {
    Preconditions.checkNotNull(key);

    Element element = getNativeCache().get(key);
    // Absent both when no element exists and when the stored value is null; the cast is unchecked,
    // so a value of the wrong type fails only where the caller uses it.
    return element == null ? Optional.<V>absent() : Optional.fromNullable((V) element.getObjectValue());
  }

  public void remove(K key) {
    Preconditions.checkNotNull(key);
    Cache cache = getNativeCache();
    cache.remove(key);
  }

  @SuppressWarnings("unchecked")
  public List<K> getKeys() {
    return getNativeCache().getKeys();
  }

  /**
   * Removes all items from cache
   */
  public final void removeAll() {
    getNativeCache().removeAll();
  }

  /**
   * Per-key locks on the native cache; each acquire must be matched by the release of the same
   * kind on the same key.
   */
  protected final void acquireReadLock(K key) {
    getNativeCache().acquireReadLockOnKey(key);
  }

  protected final void releaseReadLock(K key) {
    getNativeCache().releaseReadLockOnKey(key);
  }

  protected final void acquireWriteLock(K key) {
    getNativeCache().acquireWriteLockOnKey(key);
  }

  protected final void releaseWriteLock(K key) {
    getNativeCache().releaseWriteLockOnKey(key);
  }
}
