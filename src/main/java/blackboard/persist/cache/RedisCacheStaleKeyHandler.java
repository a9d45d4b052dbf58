/*
 * Tracks keys recently removed from an Ehcache, so callers can ask isStale before pulling a value
 * from Redis. An Ehcache removal marks a key as stale, while an Ehcache put or a Redis delete
 * clears the mark; all other events are ignored. The marks live in a bounded Guava cache. Each
 * mark expires a minute after it is written, or is evicted once more than 1000 keys are marked,
 * and after that isStale returns false again.
 */
package blackboard.persist.cache;

import blackboard.platform.redis.RedisCache;
import blackboard.platform.redis.RedisCacheEventListener;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class RedisCacheStaleKeyHandler
    implements RedisCacheEventListener, CacheEventListener
{
  /**
   * This is the upper bound on marked keys; past it, Guava evicts entries, so a key can stop
   * reading as stale early.
   */
  private static final int CACHE_MAX_SIZE = 1000;
  private static final int CACHE_EXPIRE_IN_MINUTES = 1;

  /**
   * Keys that should NOT be pulled from redis.
   */
  private final Cache<String, Boolean> _staleKeys =
      CacheBuilder.newBuilder().maximumSize(CACHE_MAX_SIZE)
          .expireAfterWrite(CACHE_EXPIRE_IN_MINUTES, TimeUnit.MINUTES).build();

  @Override
  public void dispose()
  {
  }

  @Override
  public void notifyElementEvicted(Ehcache cache, Element element)
  {

  }

  @Override
  public void notifyElementExpired(Ehcache cache, Element element)
  {
  }

  @Override
  public void notifyElementPut(Ehcache cache, Element element)
      throws CacheException
  {
    // element was put, so clear stale key
    _staleKeys.invalidate(element.getObjectKey());
  }

  /**
   * The key is cast to String, so removing a non-String key throws ClassCastException here.
   */
  @Override
  public void notifyElementRemoved(Ehcache cache, Element element)
      throws CacheException
  {
    // element was removed, so treat it as stale
    _staleKeys.put((String)element.getObjectKey(), true);
  }

  @Override
  public void notifyElementUpdated(Ehcache cache, Element element)
      throws CacheException
  {
  }

  @Override
  public void notifyRemoveAll(Ehcache cache)
  {
  }

  @Override
  public void notifyEntryPut(RedisCache cache, String key, Object value)
  {
  }

  /**
   * Once the key is deleted in Redis, there is no Redis value left to guard against, so the mark
   * is dropped.
   */
  @Override
  public void notifyEntryDeleted(RedisCache cache, String key)
  {
    // clear stale key
    _staleKeys.invalidate(key);
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  public boolean isStale(String key)
  {
    // Returns true only while a mark is present; an unknown, expired or evicted key reads as not
    // stale.
    return null != _staleKeys.getIfPresent(key);
  }
}
