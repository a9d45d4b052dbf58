/*
 * Stores per-session attribute values in two caches. The inherited key cache maps a session number
 * to the set of attribute keys it holds, and a separate named cache holds each value under a
 * combined "session:attributeKey" key. Writers (put, flush, flushAll) take the session's write
 * lock and change the key set before the value cache, and getAll reads under the read lock. Single
 * get reads the value cache directly, and getSessionIdsByAttribute scans every value-cache key,
 * splitting each back into session and attribute key.
 */
package blackboard.platform.session.impl;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.impl.AbstractNativeEhCache;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache of per-session attributes. The key cache maps each session to the set of
 * its attribute keys; the attribute values are held in a separate named cache.
 */
public class BbSessionAttributeCache<V> extends AbstractNativeEhCache<Long, Set<String>>
{
  /**
   * Splits use limit 2, so an attribute key that itself contains a colon survives: "42:a:b" yields
   * session "42" and key "a:b".
   */
  private static final String KEY_SEPARATOR = ":";

  private final CacheEhService _cacheEhService;
  private final AttributeCache _attributeCache;
  /**
   * Name of the value cache, kept apart from the key cache name given to the superclass.
   */
  private final String CACHE_NAME;

  public BbSessionAttributeCache(String cacheName)
  {
    // The key cache name is derived from the value cache name: "foo" gives value cache "foo" and
    // key cache "foo.keyCache", with no extra cache properties.
    this(cacheName, cacheName + ".keyCache", CacheEhService.Factory.getInstance(), Optional.<CacheProperties> absent());
  }

  BbSessionAttributeCache(String attributeCacheName, String keyCacheName, CacheEhService cacheEhService,
      Optional<CacheProperties> cacheProperties)
  {
    super(keyCacheName, cacheEhService, cacheProperties);
    CACHE_NAME = attributeCacheName;
    _cacheEhService = cacheEhService;
    _attributeCache = new AttributeCache();
  }

  public void put(long session, String attributeKey, V attributeValue)
  {
    Preconditions.checkNotNull(attributeKey);
    Preconditions.checkNotNull(attributeValue);
    // The per-session lock keeps the read, add and write-back of the key set from interleaving
    // with another writer on the same session.
    acquireWriteLock(session);
    try
    {
      Optional<Set<String>> attributeKeys = get(session);
      Set<String> keys;
      if(attributeKeys.isPresent())
      {
        keys = attributeKeys.get();
        // A key already present leaves the set unchanged, and the value below simply overwrites
        // the old one.
        keys.add(attributeKey);
      }
      else
      {
        keys = Sets.newHashSet(attributeKey);
      }
      // The set is written back so that the key cache holds the updated set.
      put(session, keys);
      _attributeCache.put(session, attributeKey, attributeValue);
    }
    finally
    {
      releaseWriteLock(session);
    }
  }

  /**
   * Takes no lock and skips the key set. Null means absent, since put rejects null values.
   */
  public V get(long session, String attributeKey)
  {
    Preconditions.checkNotNull(attributeKey);
    Optional<V> value = _attributeCache.get(session, attributeKey);
    return value.isPresent() ? value.get() : null;
  }

  public void flush(long session, String attributeKey)
  {
    Preconditions.checkNotNull(attributeKey);
    acquireWriteLock(session);
    try
    {
      Optional<Set<String>> attributeKeys = get(session);
      if(attributeKeys.isPresent())
      {
        Set<String> keys = attributeKeys.get();
        keys.remove(attributeKey);
        put(session, keys);
      }
      // Runs even when the session has no key set, so a stray value is still removed.
      _attributeCache.remove(session, attributeKey);
    }
    finally
    {
      releaseWriteLock(session);
    }
  }

  /**
   * Only values listed in the key set are removed. When the session has no key set, nothing is
   * touched.
   */
  public void flushAll(long session)
  {
    acquireWriteLock(session);
    try
    {
      Optional<Set<String>> attributeKeys = get(session);
      if(attributeKeys.isPresent())
      {
        Set<String> keys = attributeKeys.get();
        remove(session);
        for(String key : keys)
        {
          _attributeCache.remove(session, key);
        }
      }
    }
    finally
    {
      releaseWriteLock(session);
    }
  }

  /**
   * Keys whose value is no longer in the value cache are skipped, so the map can hold fewer
   * entries than the set. An unknown session gives an empty map, not null.
   */
  public Map<String, V> getAll(long session)
  {
    Map<String, V> results = Maps.newHashMap();
    acquireReadLock(session);
    try
    {
      Optional<Set<String>> attributeKeys = get(session);
      if(attributeKeys.isPresent())
      {
        for(String key : attributeKeys.get())
        {
          Optional<V> value = _attributeCache.get(session, key);
          if(value.isPresent())
          {
            results.put(key, value.get());
          }
        }
      }
    }
    finally
    {
      releaseReadLock(session);
    }
    return results;
  }

  public boolean isPersistent()
  {
    // Asks about the value cache, not the key cache.
    return _cacheEhService.getCache().isPersistent(CACHE_NAME);
  }

  /**
   * Scans every key in the value cache across all sessions, so cost grows with the total attribute
   * count. A match needs both an equal attribute key and an equal value. Sessions whose Id cannot
   * be generated are logged and left out.
   */
  public List<Id> getSessionIdsByAttribute(String attributeKey, V attributeValue)
  {
    Preconditions.checkNotNull(attributeKey);
    Preconditions.checkNotNull(attributeValue);

    List<Id> ids = new ArrayList<Id>();
    List<String> keys = _attributeCache.getKeys();

    for(String key : keys)
    {
      // The value may be absent even though its key was listed.
      Optional<V> value = _attributeCache.get(key);
      if(value.isPresent() && getAttributeKey(key).equals(attributeKey)
          && attributeValue.equals(value.get()))
      {
        String sessionKey = getSession(key); 
        try
        {
          ids.add(Id.generateId(BbSessionImpl.DATA_TYPE, sessionKey));
        }
        catch(PersistenceException e)
        {
          LogServiceFactory.getInstance()
              .logError("Failed to generate Id from session " + sessionKey, e);
        }
      }
    }
    return ids;
  }

  @Override
  protected CacheProperties getCacheProperties(String cacheName)
  {
    // Always describes the value cache, whatever cacheName is passed.
    return new CacheProperties(CACHE_NAME);
  }

  private String getCacheKey(long session, String attributeKey)
  {
    // Session 42 and key "color" give "42:color".
    return String.valueOf(session) + KEY_SEPARATOR + attributeKey;
  }

  private String getAttributeKey(String cacheKey)
  {
    return Splitter.on(KEY_SEPARATOR).limit(2).splitToList(cacheKey).get(1);
  }

  private String getSession(String cacheKey)
  {
    return Splitter.on(KEY_SEPARATOR).limit(2).splitToList(cacheKey).get(0);
  }

  /**
   * Wraps the named value cache and registers it lazily on first access through this instance.
   */
  private class AttributeCache
  {
    private boolean _initialized;

    public void put(long session, String key, V value)
    {
      getCache().put(CACHE_NAME, getCacheKey(session, key), value);
    }

    public Optional<V> get(long session, String key)
    {
      // An unchecked cast; a missing entry becomes Optional.absent().
      return Optional.fromNullable((V)getCache().get(CACHE_NAME, getCacheKey(session, key)));
    }

    public Optional<V> get(String key)
    {
      return Optional.fromNullable((V)getCache().get(CACHE_NAME, key));
    }

    public void remove(long session, String key)
    {
      getCache().flush(CACHE_NAME, getCacheKey(session, key));
    }

    public List<String> getKeys()
    {
      return getCache().getKeys(CACHE_NAME);
    }

    private CacheEh getCache()
    {
      // Fetched from the factory on each call rather than from the service passed to the
      // constructor.
      CacheEh cache = CacheEhService.Factory.getInstance().getCache();
      if(!_initialized)
      {
        cache.addCache(CACHE_NAME);
        _initialized = true;
      }
      return cache;
    }
  }
}
