package blackboard.persist;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.RedisServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

/**
 * Objects of this class contain cache properties.
 */
public class CacheProperties
{

  /**
   * Indicates whether all items in the cache are eternal.
   */
  private static boolean _allItemsAreEternal = false;

  /**
   * Contains the name of the cache.
   */
  private final String _cacheName;

  /**
   * Contains the cache properties.
   */
  private final Configuration _cacheProperties;

  /**
   * Indicates whether the cache needs cluster invalidation.
   */
  private boolean _needsClusterInvalidation = false;

  /**
   * Indicates whether the cache is enabled for Redis persistence.
   */
  private boolean _redisEnabled = false;

  /**
   * Indicates whether the replication is asynchronous.
   */
  private String _replicateAsynchronously;

  /**
   * Indicates the asynchronous replication interval in milliseconds.
   */
  private String _asynchronousReplicationIntervalMillis;

  /**
   * Constructs an object of this class with the specified cache name.
   * 
   * @param name
   *          the name of the cache.
   */
  public CacheProperties(String name)
  {
    _cacheName = name;
    _cacheProperties = loadProperties();
  }

  /**
   * Returns the cache properties.
   * 
   * @return the cache properties
   */
  public Configuration getCacheProperties()
  {
    return _cacheProperties;
  }

  /**
   * Returns the name of the cache.
   * 
   * @return the cache name
   */
  public String getCacheName()
  {
    return _cacheName;
  }

  /**
   * Constructs a {@link Configuration} and loads properties into it.
   * 
   * @return an {@link Configuration} instance including the loaded Properties.
   */
  private Configuration loadProperties()
  {
    // A null from loadCacheSettings leaves the whole configuration null, so getCacheProperties
    // returns null and getRedisExpire would throw NullPointerException for this instance.
    Properties props = loadCacheSettings();
    if(null == props)
    {
      return null;
    }

    CacheConfiguration cc = new CacheConfiguration();

    // elements
    String value = getSettingValue(props, "elements", "bbconfig.cache.default.elements", "2000");
    // Every setting below resolves in three steps through getSettingValue: the per-cache key, then
    // the bbconfig.cache.default key, then the literal fallback. A non-numeric value throws
    // NumberFormatException out of the constructor.
    cc.setMaxEntriesLocalHeap(Long.parseLong(value));

    // eternal
    if (_allItemsAreEternal)
    {
      cc.setEternal(true); // All items are eternal.
    }
    else
    {
      value = getSettingValue(props, "eternal", "bbconfig.cache.default.eternal", "false");
      cc.setEternal(Boolean.parseBoolean(value));
    }

    // Eternal caches skip both expiry settings, so their time-to-live and time-to-idle stay at the
    // CacheConfiguration defaults instead of, for example, 172800 seconds (48 hours).
    if (!cc.isEternal())
    {
      // timetolive
      value = getSettingValue(props, "timetolive", "bbconfig.cache.default.timetolive", "172800");
      cc.setTimeToLiveSeconds(Integer.parseInt(value));
    }

    if (!cc.isEternal())
    {
      // timetoidle
      value = getSettingValue(props, "timetoidle", "bbconfig.cache.default.timetoidle", "150000");
      cc.setTimeToIdleSeconds(Integer.parseInt(value));
    }

    // evictionpolicy
    value = getSettingValue(props, "evictionpolicy", "bbconfig.cache.default.evictionpolicy", "lru");
    // An unrecognised policy string makes getEvictionPolicyFromString return null, and that null
    // is passed straight to the configuration.
    cc.setMemoryStoreEvictionPolicyFromObject(getEvictionPolicyFromString(value));

    // diskexpirythreadinterval
    value = getSettingValue(props, "diskexpirythreadinterval", "bbconfig.cache.default.diskexpirythreadinterval", "120");
    cc.setDiskExpiryThreadIntervalSeconds(Integer.parseInt(value));

    // related to redis
    value = getSettingValue(props, "redis.enable", "bbconfig.cache.default.redis.enable", "false");
    // Redis is enabled only when the setting is true and the Redis service is configured. A true
    // setting without the service leaves Redis off and adds no cache writer.
    _redisEnabled = Boolean.valueOf(value) && RedisServiceFactory.isServiceConfigured();
    if (_redisEnabled)
    {
      // set props
      CacheWriterConfiguration writerConfig = loadRedisWriteProperties(props);
      cc.addCacheWriter(writerConfig);
    }

    // overflowtodisk
    value = getSettingValue(props, "overflowtodisk", "bbconfig.cache.default.overflowtodisk", "false");
    boolean overflowToDisk = Boolean.parseBoolean(value);
    // Disk overflow and Redis are mutually exclusive. When Redis is enabled the overflowtodisk
    // setting is ignored and the disk limits below are never applied.
    if (overflowToDisk && !_redisEnabled)
    {
      cc.addPersistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.LOCALTEMPSWAP));

      // maxelementsondisk
      value = getSettingValue(props, "maxelementsondisk", "bbconfig.cache.default.maxelementsondisk", "100");
      cc.setMaxEntriesLocalDisk(Long.parseLong(value));

      // diskspoolbuffersizemb
      value = getSettingValue(props, "diskspoolbuffersizemb", "bbconfig.cache.default.diskspoolbuffersizemb", "30");
      cc.setDiskSpoolBufferSizeMB(Integer.parseInt(value));

      // diskAccessStripes
      value = getSettingValue(props, "diskAccessStripes", "bbconfig.cache.default.diskAccessStripes", "4");
      cc.setDiskAccessStripes(Integer.parseInt(value));
    }

    // Cluster invalidation
    value = getSettingValue(props, "needsclusterinvalidation", "bbconfig.cache.default.needsclusterinvalidation", "false");
    _needsClusterInvalidation = Boolean.parseBoolean(value);

    // Replicate asynchronously
    value = getSettingValue(props, "replicateasynchronously", "bbconfig.cache.default.replicateasynchronously", "false");
    // Normalises any input to "true" or "false". Boolean.valueOf treats anything other than a
    // case-insensitive "true" as false, so "yes" becomes "false".
    _replicateAsynchronously = Boolean.valueOf(value).toString();

    // Replication interval
    value = getSettingValue(props, "asynchronousReplicationIntervalMillis", "bbconfig.cache.default.asynchronousReplicationIntervalMillis", "1000");
    // Stored as the raw string without parsing, so a non-numeric value is not detected here.
    _asynchronousReplicationIntervalMillis = value;

    // set the _cacheProperties
    Configuration cacheProperties = new Configuration();
    cacheProperties.setDefaultCacheConfiguration(cc);
    return cacheProperties;
  }

  /**
   * Load properties for redis writer
   * 
   * @param props
   * @return Configuration with redis properties
   */
  private CacheWriterConfiguration loadRedisWriteProperties(Properties props)
  {
    CacheWriterConfiguration writerConfig = new CacheWriterConfiguration();

    String value = getSettingValue(props, "redis.write.mode", "bbconfig.cache.default.redis.write.mode", "write-behind");
    // The comparison is exact and case-sensitive. Any other value, including "Write-Through",
    // falls back to write-behind.
    if (value.equals("write-through"))
    {
      writerConfig.writeMode(CacheWriterConfiguration.WriteMode.WRITE_THROUGH);
    }
    else
    {
      writerConfig.writeMode(CacheWriterConfiguration.WriteMode.WRITE_BEHIND);

      // max queue size
      value = getSettingValue(props, "redis.writebehind.max.queue.size", "bbconfig.cache.default.redis.writebehind.max.queue.size", "0");
      // Integer.valueOf throws NumberFormatException on non-numeric input, and that exception
      // propagates out of the constructor.
      writerConfig.setWriteBehindMaxQueueSize(Integer.valueOf(value));

      // concurrency
      value = getSettingValue(props, "redis.writebehind.concurrency", "bbconfig.cache.default.redis.writebehind.concurrency", "1");
      writerConfig.setWriteBehindConcurrency(Integer.valueOf(value));

      // delay
      value = getSettingValue(props, "redis.writebehind.max.write.delay.seconds", "bbconfig.cache.default.redis.writebehind.max.write.delay.seconds",
          "1");
      writerConfig.setMaxWriteDelay(Integer.valueOf(value));

      // limit per second
      value = getSettingValue(props, "redis.writebehind.rate.limit.per.second", "bbconfig.cache.default.redis.writebehind.rate.limit.per.second",
          "0");
      writerConfig.setRateLimitPerSecond(Integer.valueOf(value));

      // write batch size
      value = getSettingValue(props, "redis.writebehind.write.batch.size", "bbconfig.cache.default.redis.writebehind.write.batch.size", "100");
      writerConfig.setWriteBatchSize(Integer.valueOf(value));

      // write coalescing
      value = getSettingValue(props, "redis.writebehind.write.coalescing", "bbconfig.cache.default.redis.writebehind.write.coalescing", "true");
      writerConfig.setWriteCoalescing(Boolean.valueOf(value));

      // write batching
      value = getSettingValue(props, "redis.writebehind.write.batching", "bbconfig.cache.default.redis.writebehind.write.batching", "true");
      writerConfig.setWriteBatching(Boolean.valueOf(value));

      // retry attempts
      value = getSettingValue(props, "redis.writebehind.retry.attempts", "bbconfig.cache.default.redis.writebehind.retry.attempts", "2");
      writerConfig.setRetryAttempts(Integer.valueOf(value));

      // retry attempts delay in seconds
      value = getSettingValue(props, "redis.writebehind.retry.attempt.delay.seconds", "bbconfig.cache.default.redis.writebehind.retry.attempt.delay.seconds",
          "1");
      writerConfig.setRetryAttemptDelaySeconds(Integer.valueOf(value));

      // Set only for write-behind; the write-through configuration leaves this option unchanged.
      writerConfig.notifyListenersOnException(true);
    }

    return writerConfig;
  }

  /**
   * Loads the cache settings.
   * 
   * @return a <code>Properties</code> instance including the cache settings, or <code>null</code> if they could not be read.
   */
  protected Properties loadCacheSettings()
  {
    Properties props = null;
    // A settings file in the Blackboard directory takes precedence over the classpath resource of
    // the same relative path.
    File cacheSettings = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "config/cache-settings.properties");

    try
    {
      if (cacheSettings.exists())
        props = FileUtil.loadPropertiesFromFile(cacheSettings);
      else
      {
        props = new Properties();
        InputStream iStream = ClassLoader.getSystemResourceAsStream("config/cache-settings.properties");
        // A missing classpath resource is not an error. It yields empty properties, so every
        // setting falls back to its literal default.
        if (iStream != null)
        {
          props.load(iStream);
        }
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Unable to read cache settings from " + cacheSettings, e);
      // Any read or parse failure is logged and reported as null rather than thrown.
      return null;
    }

    return props;
  }

  /**
   * Looks up a cache setting.
   * 
   * @param props
   *          the cache-settings properties
   * @param settingName
   *          the name of the setting
   * @param defaultSettingName
   *          the default name of the setting
   * @param failSafeFallback
   *          a default fallback value
   * @return the value of the setting
   */
  private String getSettingValue(Properties props, String settingName, String defaultSettingName, String failSafeFallback)
  {
    // Per-cache keys take the form bbconfig.cache.<cacheName>.<settingName>. For a cache named
    // "users", elements is looked up as bbconfig.cache.users.elements.
    String memElementsObj = (String) props.get("bbconfig.cache." + _cacheName + "." + settingName);
    if (memElementsObj != null)
    {
      return memElementsObj;
    }
    else
    {
      memElementsObj = (String) props.get(defaultSettingName);
      if (memElementsObj != null)
      {
        return memElementsObj;
      }
      else
      {
        return failSafeFallback;
      }
    }
  }

  /**
   * Returns the eviction policy that corresponds to the specified string.
   * 
   * @param policy
   *          a policy string
   * @return the eviction policy
   */
  private MemoryStoreEvictionPolicy getEvictionPolicyFromString(String policy)
  {
    if (policy.equalsIgnoreCase("lru"))
    {
      return MemoryStoreEvictionPolicy.LRU;
    }
    else if (policy.equalsIgnoreCase("fifo"))
    {
      return MemoryStoreEvictionPolicy.FIFO;
    }
    else if (policy.equalsIgnoreCase("lfu"))
    {
      return MemoryStoreEvictionPolicy.LFU;

    }
    return null;
  }

  /**
   * Sets whether ALL items in the cache should be eternal.
   * 
   * @param b
   *          set to <code>true</code> if all items should be eternal.
   */
  static void setAllItemsAreEternal(boolean b)
  {
    _allItemsAreEternal = b;
  }

  public boolean needsClusterInvalidation()
  {
    return _needsClusterInvalidation;
  }

  /**
   * Fluent setter that returns this so calls can be chained after construction.
   */
  public CacheProperties needsClusterInvalidation(boolean b)
  {
    _needsClusterInvalidation = b;
    return this;
  }

  public String getReplicateAsynchronously()
  {
    return _replicateAsynchronously;
  }

  public String getAsynchronousReplicationIntervalMillis()
  {
    return _asynchronousReplicationIntervalMillis;
  }

  public void setAsynchronousReplicationIntervalMillis(String asynchronousReplicationIntervalMillis)
  {
    this._asynchronousReplicationIntervalMillis = asynchronousReplicationIntervalMillis;
  }

  /**
   * @return the redisEnabled
   */
  public boolean isRedisEnabled()
  {
    return _redisEnabled;
  }

  /**
   * @param redisEnabled
   *          the redisEnabled to set
   */
  public void setRedisEnabled(boolean redisEnabled)
  {
    // As in loadProperties, enabling has no effect unless the Redis service is configured.
    _redisEnabled = redisEnabled && RedisServiceFactory.isServiceConfigured();
  }

  /**
   * Gets the redis expire time
   * 
   * @return the redis expire configuration value or -1 if it is eternal
   */
  public long getRedisExpire()
  {
    CacheConfiguration cc = _cacheProperties.getDefaultCacheConfiguration();

    // Returns -1 for eternal caches; otherwise it returns the time-to-live in seconds, such as
    // 172800 by default.
    return cc.isEternal() ? -1L : cc.getTimeToLiveSeconds();
  }
}
