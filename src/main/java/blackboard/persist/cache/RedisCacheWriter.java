/*
 * Adapts a RedisCache to Ehcache's CacheWriter interface, so Ehcache writes and removals are
 * copied into Redis. Single and bulk operations both map to the RedisCache put, putAll and delete
 * calls, and every key is cast to String. Operations that Ehcache gives up on arrive at throwAway
 * and are only logged.
 */
package blackboard.persist.cache;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.RedisCache;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.writebehind.operations.SingleOperationType;

public class RedisCacheWriter implements CacheWriter
{
  private final RedisCache _redisCache;

  RedisCacheWriter(RedisCache cache)
  {
    super();
    // Fails fast on a null cache instead of at the first write.
    Preconditions.checkNotNull(cache);

    _redisCache = cache;
  }

  @Override
  public CacheWriter clone(Ehcache cache) throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  @Override
  public void init()
  {
    // no-op since the underlying cache is set by constructor
  }

  @Override
  public void dispose() throws CacheException
  {
    // no-op
  }

  @Override
  public void write(Element element) throws CacheException
  {
    // A non-String key fails this cast with ClassCastException before Redis is touched.
    _redisCache.put((String)element.getObjectKey(), element.getObjectValue());
  }

  @Override
  public void writeAll(Collection<Element> elements) throws CacheException
  {
    // Elements are gathered into one map, so Redis receives a single putAll; if two elements share
    // a key, the later one in iteration order wins.
    Map<String, Object> values = Maps.newHashMap();

    for (Element element : elements)
    {
      values.put((String)element.getObjectKey(), element.getObjectValue());
    }

    _redisCache.putAll(values);
  }

  @Override
  public void delete(CacheEntry entry) throws CacheException
  {
    // A single delete still goes through the list-based delete, as a one-element list.
    _redisCache.delete(Lists.newArrayList((String)entry.getKey()));
  }

  @Override
  public void deleteAll(Collection<CacheEntry> entries) throws CacheException
  {
    List<String> keys = Lists.newArrayList();
    for (CacheEntry entry : entries)
      keys.add((String)entry.getKey());

    _redisCache.delete(keys);
  }

  @Override
  public void throwAway(Element element, SingleOperationType operationType,
      RuntimeException e)
  {
    // The failure is logged as a warning and not rethrown, so the caller sees no error for the
    // dropped element.
    LogServiceFactory.getInstance()
        .logWarning("Failed to " + operationType.name() + " to redis, "
            + "Element is" + element,
            e);
  }
}
