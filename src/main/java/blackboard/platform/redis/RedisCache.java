package blackboard.platform.redis;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A cache using Redis as persistence layer
 */
public class RedisCache
{
  /**
   * Cache key and sub-key separator. Changing this will invalidate existing cache.
   */
  protected static final String SEPARATOR = "||";
  /**
   * Listeners are called in the order they were registered, and one registered twice is called
   * twice.
   */
  private final List<RedisCacheEventListener> _listeners;
  private final String _name;
  private final long _expire;
  private final RedisService _redis;

  /**
   * Constructs the Redis backed cache. The nature of the data in the cache is application specific.
   *
   * @param name user-friendly name of this cache. Must not contain the separator.
   */
  RedisCache(String name)
  {
    // -1 is passed on as the expiry and means the entries never expire.
    this(name, -1);
  }

  /**
   * Constructs the Redis backed cache. The nature of the data in the cache is application specific.
   *
   * @param name user-friendly name of this cache. Must not contain the separator.
   * @param expire time before the entry expires and should be refreshed, -1 for no expiry.
   */
  RedisCache(String name, long expire)
  {
    Preconditions.checkNotNull(name, "cache name cannot be null");
    // key() splits at the first separator, so a separator in the name would leak into the returned
    // keys. For example, the name "a||b" with the key "k" gives "a||b||k", and key() would return
    // "b||k".
    Preconditions.checkState(!name.contains(SEPARATOR), "Illegal string: " + SEPARATOR + " in cache name");
    this._listeners = Lists.newArrayList();
    this._name = name;
    // The first cache built creates the shared service and calls its startup(), so construction
    // can throw RedisRuntimeException.
    this._redis = RedisServiceFactory.getInstance();
    this._expire = expire;
  }

  /**
   * Puts a single entry in the cache. No effect if value is null.
   *
   * @param key key must not be null
   * @param value the value to put
   */
  public void put(String key, @Nullable Object value)
  {
    Preconditions.checkNotNull(key, "key cannot be null");
    // A null value writes nothing and fires no event.
    if (null != value)
    {
      _redis.set(cacheKey(key), value, _expire);
      firePutEvent(key, value);
    }
  }

  /**
   * Puts multiple entries in the cache.
   *
   * @param entries the map containing all entries to put into the cache. Cannot be null
   */
  public void putAll(Map<String, Object> entries)
  {
    Preconditions.checkNotNull(entries, "entries cannot be null");
    Map<String, Object> values = Maps.newHashMap();
    for (Map.Entry<String, Object> entry : entries.entrySet())
    {
      values.put(cacheKey(entry.getKey()), entry.getValue());
    }
    // All entries go to Redis in one call before any event fires, so if the write throws, no
    // listener is told.
    _redis.set(values, _expire);
    for (Map.Entry<String, Object> entry : entries.entrySet())
    {
      firePutEvent(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Deletes all entries in the cache for the given {@code keys}.
   *
   * @param keys cannot be null, for each key, the key must not be null
   */
  public void delete(Collection<String> keys)
  {
    Preconditions.checkNotNull(keys, "keys cannot be null");
    Set<String> toDelete = Sets.newHashSet();
    for (String key : keys)
    {
      // The Set collapses duplicate keys for the delete, but one delete event still fires per
      // element of keys, duplicates included.
      toDelete.add(cacheKey(key));
    }
    _redis.del(toDelete);
    for (String key : keys)
    {
      fireDeleteEvent(key);
    }
  }

  /**
   * Returns all cache keys currently in cache
   *
   * @return all cache keys currently in cache
   */
  public Set<String> keys()
  {
    // Redis matches the cache name and separator followed by anything, and key() turns each match
    // back into the caller's key.
    Set<String> keys = _redis.keys(cacheKey("*"));
    Set<String> result = Sets.newHashSet();
    for (String key : keys)
    {
      result.add(key(key));
    }
    return result;
  }

  /**
   * Returns cached value for a single {@code key}.
   *
   * @param key must not be null
   * @return cached value for a single {@code key}.
   */
  public Object get(String key)
  {
    Preconditions.checkNotNull(key, "key cannot be null");
    return _redis.get(cacheKey(key));
  }

  /**
   * Returns cached value for the given {@code keys}. Keys that are not present in the cache will be excluded from the
   * result, which may be empty.
   *
   * @param keys must not be null, and for each key element, the key must not be null
   * @return cached value for the given {@code keys}.
   */
  public Map<String, Object> getAll(Collection<String> keys)
  {
    Preconditions.checkNotNull(keys, "keys cannot be null");
    Map<String, Object> result = Maps.newHashMap();
    Set<String> keysToQuery = Sets.newHashSet();
    for (String key : keys)
    {
      keysToQuery.add(cacheKey(key));
    }

    Map<String, Object> returned = _redis.getAll(keysToQuery);
    for (Map.Entry<String, Object> entry : returned.entrySet())
    {
      // Returned keys are full cache keys and must be stripped back to the caller's keys.
      result.put(key(entry.getKey()), entry.getValue());
    }
    return result;
  }

  public String getName()
  {
    return _name;
  }

  public void registerEventListener(RedisCacheEventListener listener)
  {
    this._listeners.add(listener);
  }

  private void firePutEvent(String key, Object value)
  {
    for (RedisCacheEventListener listener : this._listeners)
    {
      listener.notifyEntryPut(this, key, value);
    }
  }

  private void fireDeleteEvent(String key)
  {
    for (RedisCacheEventListener listener : this._listeners)
    {
      listener.notifyEntryDeleted(this, key);
    }
  }

  /**
   * Constructs the cache key for the given {@code key}.
   *
   * @param key must not be null.
   * @return cache key for the given {@code key}.
   */
  private String cacheKey(String key)
  {
    // For example, the name "users" and the key "42" give "users||42".
    return _name + SEPARATOR + key;
  }

  private String key(String key)
  {
    // limit(2) keeps separators that are inside the key: "users||a||b" gives "a||b". A key with no
    // separator makes the second next() throw NoSuchElementException.
    Iterator<String> itr = Splitter.on(SEPARATOR).limit(2).split(key).iterator();
    // skip the cache name
    itr.next();
    return itr.next();
  }
}
