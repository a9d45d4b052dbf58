/*
 * Typed view over one named region of the shared CacheEh service: get, put and flush each turn the
 * caller's key into a string with the supplied converter and pass it on together with the region
 * name. getCache registers the region on demand, so no setup call is needed before first use, and
 * several instances built with the same name share one region's entries.
 */
package blackboard.persist;

import blackboard.persist.cache.CacheEhService;
import blackboard.util.StringUtil;

public class SimpleObjectCache<KEY, VALUE> {

  private final String _cacheName;
  private final KeyStringConverter<KEY> _keyStringConverter;

  public SimpleObjectCache(String cacheName,
                           KeyStringConverter<KEY> keyStringConverter) {
    if (StringUtil.isEmpty(cacheName) ||
        keyStringConverter == null) {
      throw new IllegalArgumentException();
    }
    _cacheName = cacheName;
    _keyStringConverter = keyStringConverter;
  }

  public VALUE get(KEY key) {
    // The cast is unchecked, so a value stored under another type in the same region only fails
    // where the caller uses it.
    return (VALUE) getCache().get(_cacheName, _keyStringConverter.convert(key));
  }

  public void put(KEY key, VALUE value) {
    getCache().put(_cacheName, _keyStringConverter.convert(key), value);
  }

  public void flush(KEY key) {
    getCache().flush(_cacheName, _keyStringConverter.convert(key));
  }

  public void flushAll() {
    getCache().flushAll(_cacheName);
  }

  /** Returns the shared cache, registering the named cache region on first use. */
  private CacheEh getCache() {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    if (!cache.exists(_cacheName)) {
      cache.addCache(_cacheName, new CacheProperties(_cacheName));
    }
    return cache;
  }

  @FunctionalInterface
  public interface KeyStringConverter<T> {
    String convert(T keyObject);
  }

}
