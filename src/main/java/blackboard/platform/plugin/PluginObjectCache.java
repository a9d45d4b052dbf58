package blackboard.platform.plugin;

import blackboard.data.Identifiable;
import blackboard.persist.AbstractObjectCache;
import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.Id;
import blackboard.persist.cache.CacheEhService;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * A class for instantiating a cache for B2 plugin's needs. Any plugin cache
 * created with this class has all cache state keyed by plugin vendor and handle
 * so that cache state can be flushed per plugin.
 *
 * @param <T> The item that is to be stored in the cache
 */
public abstract class PluginObjectCache<T extends Identifiable> extends AbstractObjectCache<T> {
    /**
     * The class token doubles as the cache name and as the type check applied to results.
     */
    private final Class<T> _cacheType;
    private final String _vendorId;
    private final String _handle;

    /**
     * Create a new cache for the given plugin
     */
    protected PluginObjectCache(Class<T> cacheType, String vendorId, String handle) {
      _cacheType = cacheType;
      _vendorId = vendorId;
      _handle = handle;
    }

    @Override
    protected CacheProperties getCacheProperties(String cacheName) {
      // The cacheName argument is ignored; properties are always keyed by the cache type's class
      // name.
      return new PluginCacheProperties(getPluginCacheName());
    }

    @Override
    protected final String getCacheName() {
      // For example vendor "v", handle "h" and type com.x.Foo give "plugin.v_h.com.x.Foo", the
      // prefix that flushCaches matches on.
      return getPluginCachePrefix(_vendorId, _handle) + "." + getPluginCacheName();
    }

    /**
     * Get the cache entry for the given id
     *
     * @return The cache entry or null if it is not found
     */
    public T getById(Id id) {
      // Entries of another type under the same key come back as null instead of causing a
      // ClassCastException in the caller.
      return filterUnassignableResults(super.getById(id));
    }

    /**
     * Get the cached item for the given key
     *
     * @return The cached item or null if it is not cached
     */
    protected T getByKey(String key, String cacheKey) {
      return filterUnassignableResults(super.getByKey(key, cacheKey));
    }

    @Override
    protected List<T> getList(String key) {
      // List lookups always throw for plugin caches; only single-object lookups are available.
      throw new IllegalStateException("Method not implemented for PluginObjectCache");
    }

    /**
     * Calculate the keys for the given bean to store in the cache
     *
     * @return The keys.
     */
    final protected List<String> getKeys(T t) {
      List<String> keys = super.getKeys(t);

      // The cast to Object selects the overridable hook instead of recursing into this final
      // method.
      List<String> pluginKeys = getKeys((Object) t);

      if (null != pluginKeys) {
        keys.addAll(pluginKeys);
      }

      return keys;
    }

    /**
     * Calculate any additional keys to add for additional lookup
     *
     * @param t The object to get keys for
     * @return Any value to add to the key calculated by <code>getKey(T t)</code>.
     *         Null can be returned for no added keys.
     */
    protected List<String> getKeys(Object t) {
      return null;
    }

    /**
     * Performs sanity checks on cache results to ignore invalid results
     *
     * @param t
     * @return t if it is an instance of the cache type, otherwise null
     */
    private T filterUnassignableResults(T t) {
      // Also returns null for a null input, so a miss and a wrong type look the same to callers.
      if (null != t && _cacheType.isAssignableFrom(t.getClass()))
        return t;

      return null;
    }

    /**
     * Cache name based on the cache type for this instance
     */
    private String getPluginCacheName() {
      return _cacheType.getName();
    }

    private static String getPluginCachePrefix(String vendorId, String handle) {
      return "plugin." + vendorId + "_" + handle;
    }

    /**
     * Flush all caches for the given plugin
     */
    protected static void flushCaches(String vendorId, String handle) {
      CacheEh ehCache = CacheEhService.Factory.getInstance().getCache();
      String prefix = getPluginCachePrefix(vendorId, handle);

      for (String cacheName : ehCache.getCacheNames()) {
        // Prefix matching also catches a vendor and handle pair whose text extends this one, e.g.
        // handle "h" also matches "h2".
        if (cacheName.startsWith(prefix)) {
          ehCache.removeCache(cacheName);
        }
      }
    }



    /**
     * Return the name of the properties file for initializing the cache
     *
     * @return The properties file name
     */
    protected String getSettingsFileName() {
      return "/plugin-cache-settings.properties";
    }

    /**
     * Loads the cache properties for a plugin's cache
     */
    private class PluginCacheProperties extends CacheProperties {
      public PluginCacheProperties(String name) {
        super(name);
      }

      /**
       * Override to include the settings file from the classpath
       */
      @Override
      protected Properties loadCacheSettings() {
        // Any failure is logged and yields null rather than throwing; a missing file only logs a
        // warning and keeps the base settings.
        try {
          Properties props = super.loadCacheSettings();

          Class<?> clazz = PluginObjectCache.this.getClass();

          // Resolved against the concrete subclass, so the file is found on the plug-in's own
          // classpath.
          InputStream iStream = clazz.getResourceAsStream(PluginObjectCache.this.getSettingsFileName());

          if (null == iStream) {
            String msg = "Cannot find " + PluginObjectCache.this.getSettingsFileName() + " for " + clazz.getCanonicalName();
            LogServiceFactory.getInstance().logWarning(msg);
          }
          else {
            props.load(iStream);
          }

          return props;
        }
        catch (Exception e) {
          Log log = LogServiceFactory.getInstance().getDefaultLog();
          log.logError("Unable to read cache settings for " + this.getClass(), e);
          return null;
        }
      }
    }
}
