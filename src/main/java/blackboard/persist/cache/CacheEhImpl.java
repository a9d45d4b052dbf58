package blackboard.persist.cache;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.cache.ehcache.distribution.jms.BbJMSCacheReplicatorFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.redis.RedisCache;
import blackboard.platform.redis.RedisCacheFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.ThreadUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.distribution.CacheManagerPeerListener;
import net.sf.ehcache.distribution.RMICacheReplicatorFactory;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.loader.CacheLoader;
import net.sf.ehcache.management.ManagementService;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Implementation of the ehcache library
 */
public class CacheEhImpl implements CacheEh
{
  /**
   * Various constants
   */
  private static final String BLACKBOARD_PERSIST_CACHE_DISABLED_CACHES_KEY = "blackboard.persist.cache.DisabledCaches";
  public static final String MANAGER_NAME = "CacheEhImpl";
  private static final LogService LOG = LogServiceFactory.getInstance();
  private static final String CONFIG_FILE_PARAM = "blackboard.service.persistence.param.cache-config-file";
  private static final String INTERNAL_CONFIG = "config/internal/";
  private static final String RMI = "RMI";
  private static final String JMS = "JMS";

  /**
   * Cache manager, built from the cache configuration file
   */
  protected final CacheManager _manager;

  /**
   * Map of cache names to CacheProperties
   */
  private final Map<String, CacheProperties> _cacheProperties = Maps.newConcurrentMap();

  /**
   * Map of cache names to RedisCacheStaleKeyHandlers, used to keep track of keys that should not be loaded from Redis
   * into the caches
   */
  private final Map<String, RedisCacheStaleKeyHandler> _redisCacheStaleKeyHandlers = Maps.newConcurrentMap();

  /**
   * Map of cache names to RedisCaches
   */
  private final Map<String, RedisCache> _redisCaches = Maps.newConcurrentMap();

  /**
   * flag to indicate whether or not we are running in a clustered environment
   */
  private final boolean _distributedCachingEnabled;

  private final RedisCacheFactory _redisCacheFactory;

  private final RedisCacheLoaderFactory _cacheLoaderFactory;

  private final RedisCacheWriterFactory _cacheWriterFactory;

  /**
   * The cache replication mechanism set during init
   */
  private String _cacheReplicationProvider;

  /**
   * Create a new cache manager, using the default configuration.
   */
  protected CacheEhImpl()
  {
    ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
    // Defaults to RMI, and the value is upper-cased, so "jms" in config selects JMS.
    _cacheReplicationProvider = configSvc.getBbProperty("bbconfig.cache.replication.mechanism", RMI).toUpperCase();

    Optional<String> serviceConfigFile = Optional.fromNullable(configSvc.getBbProperty(CONFIG_FILE_PARAM));

    String configFilePath;
    // If we have a service-level configuration file then use it. Else, use an internal config.
    if (serviceConfigFile.isPresent())
    {
      // A configured file name is always resolved under config/internal/.
      configFilePath = INTERNAL_CONFIG + serviceConfigFile.get();
    }
    else
    {
      configFilePath =
        _cacheReplicationProvider.equals(JMS) ? "config/internal/ehcache-jms.xml" :
          "config/internal/ehcache-standalone.xml";
    }

    _manager = buildCacheManager(MANAGER_NAME, configFilePath);

    // Clustering counts as enabled only if the loaded config defines a peer provider for the
    // chosen mechanism.
    _distributedCachingEnabled = _manager.getCacheManagerPeerProvider(_cacheReplicationProvider) != null;
    _cacheLoaderFactory = new RedisCacheLoaderFactory();
    _cacheWriterFactory = new RedisCacheWriterFactory();
    _redisCacheFactory = new RedisCacheFactory();
    registerJmxBeans();
    createCheckerTask();
  }

  protected CacheEhImpl(String cacheName, String configFilePath)
  {
    this(cacheName, configFilePath, new RedisCacheLoaderFactory(), new RedisCacheWriterFactory(), new RedisCacheFactory());
  }

  protected CacheEhImpl(String cacheName, String configFilePath, RedisCacheLoaderFactory cacheLoaderFactory, RedisCacheWriterFactory cacheWriterFactory,
    RedisCacheFactory redisCacheFactory)
  {
    _redisCacheFactory = redisCacheFactory;
    _cacheLoaderFactory = cacheLoaderFactory;
    _cacheWriterFactory = cacheWriterFactory;
    _manager = buildCacheManager(cacheName, configFilePath);
    // This constructor always checks for RMI and never sets _cacheReplicationProvider, so if
    // clustering is on, listeners go the RMI path. It also skips JMX registration.
    _distributedCachingEnabled = _manager.getCacheManagerPeerProvider(RMI) != null;
    createCheckerTask();
  }

  /**
   * Builds up the CacheManager based on an existing ehcache configuration file. The path is resolved against the
   * Blackboard directory; if no file exists there, it is looked up as a system resource.
   *
   * @param cacheName
   *          The name of the CacheManager
   * @param configFilePath
   *          the path to the config file
   * @return a populated CacheManager
   */
  private CacheManager buildCacheManager(String cacheName, String configFilePath)
  {
    Configuration config;
    File configFile = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), configFilePath);

    // A file under the Blackboard directory takes precedence over a classpath resource with the
    // same path.
    if (!configFile.exists())
    {
      InputStream is = ClassLoader.getSystemResourceAsStream(configFilePath);
      try
      {
        if (null == is)
        {
          throw new RuntimeException("Cannot locate cache configuration file: " + configFilePath);
        }

        config = ConfigurationFactory.parseConfiguration(is);
      }
      finally
      {
        IOUtil.silentClose(is);
      }
    }
    else
    {
      config = ConfigurationFactory.parseConfiguration(configFile);
    }

    // We use the fully populated configuration so we can just override the name here
    config.setName(cacheName);

    return CacheManager.newInstance(config);

  }

  /**
   * Registers the MBeans with a JMX server so we can get monitoring extensions
   */
  private void registerJmxBeans()
  {
    try
    {
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      ObjectName objectName = new ObjectName("net.sf.ehcache:*");
      Set<ObjectName> mBeans = mBeanServer.queryNames(objectName, null);
      // Only register if no ehcache MBeans are registered yet
      if (mBeans.isEmpty())
      {
        ManagementService.registerMBeans(_manager, mBeanServer, false, false, false, true);
      }
    }
    catch (Throwable t)
    {
      // ThreadDeath is rethrown by this call; any other failure only logs and leaves the cache
      // usable without JMX.
      ExceptionUtil.checkForThreadDeath(t);
      LOG.logError("Failed registering JMX MBeans for EhCache", t);
    }
  }

  /**
   * Add a cache with the given name to this cache manager
   * @param name Name of the cache to add
   */
  @Override
  public void addCache(String name)
  {
    checkCacheName(name);
    if (!getCache(name).isPresent())
    {
      addCacheInternal(name, Optional.<CacheProperties>absent());
    }
  }

  /**
   * Add a cache with the given name to this cache manager
   * @param name Name of the cache to add
   */
  @Override
  public void addCache(String name, CacheProperties cp)
  {
    checkCacheName(name);
    Preconditions.checkNotNull(cp, "cache properties cannot be null");
    if (!getCache(name).isPresent())
    {
      addCacheInternal(name, Optional.of(cp));
    }
  }

  /**
   * Helper method that will check for the existence of the cache and add it if not. If checks should be done by the
   * caller, do that but check again in here to be paranoid
   * @param cacheName Name of the cache to add
   * @param maybeCacheProperties Options configuration object for this cache
   */
  private synchronized void addCacheInternal(final String cacheName,
                                             final Optional<CacheProperties> maybeCacheProperties)
    throws RuntimeException
  {
    try
    {
      // Paranoid check just in case we set up a code path that is not previously checked
      if (!getCache(cacheName).isPresent())
      {
        try
        {
          // The cache is built under the privileges and the context class loader of this class,
          // not those of the caller, so config and listener classes resolve the same way from any
          // caller.
          AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            @Override
            public Object run() throws Exception {
              ThreadUtil.callWithContextClassLoader(new Callable<Object>() {
                @Override
                public Object call() throws Exception
                {
                  // With no properties given, a default CacheProperties for this name is used and
                  // is stored in _cacheProperties like explicit ones.
                  addCacheInternal(cacheName, maybeCacheProperties.or(new CacheProperties(cacheName)));
                  return null;
                }
              }, getClass().getClassLoader());

              return null;
            }
          });
        }
        catch (PrivilegedActionException e)
        {
          // The checked exception from inside the privileged block is unwrapped so that the
          // handlers below see the real cause.
          throw e.getException();
        }
      }
    }
    catch (RuntimeException re)
    {
      // Runtime exceptions pass through unchanged, while checked ones are wrapped with the cache
      // name.
      throw re;
    }
    catch (Exception e)
    {
      String msg = String.format("Unable to add cache [%s]", cacheName);
      throw new RuntimeException(msg, e);
    }
  }

  private void addCacheInternal(final String cacheName, final CacheProperties cacheProperties)
    throws Exception
  {
    _cacheProperties.put(cacheName, cacheProperties);
    CacheConfiguration config = cacheProperties.getCacheProperties().getDefaultCacheConfiguration();
    config.setName(cacheName);
    Cache cacheToAdd = new Cache(config);
    // Replication listeners are added only when the cache asks for cluster invalidation and a peer
    // provider for the chosen mechanism exists.
    if (cacheProperties.needsClusterInvalidation() && _distributedCachingEnabled)
    {
      RegisteredEventListeners rel = cacheToAdd.getCacheEventNotificationService();
      /*
       * The properties for the RMI and JMS listeners are set explicitly here.
       */
      Properties properties = new Properties();
      // Puts are not replicated, but updates and removals are sent as invalidations rather than
      // copies. Each node then reloads its own value.
      properties.setProperty("replicatePuts", "false");
      properties.setProperty("replicateUpdates", "true");
      properties.setProperty("replicateUpdatesViaCopy", "false");
      properties.setProperty("replicateRemovals", "true");
      properties.setProperty("replicateAsynchronously", cacheProperties.getReplicateAsynchronously());
      properties.setProperty("asynchronousReplicationIntervalMillis", cacheProperties.getAsynchronousReplicationIntervalMillis());
      if(JMS.equals(_cacheReplicationProvider))
      {
        rel.registerListener(new BbJMSCacheReplicatorFactory().createCacheEventListener(properties, cacheName));
      }
      else
      {
        rel.registerListener(new RMICacheReplicatorFactory().createCacheEventListener(properties));
      }
    }

    // back the cache with Redis if enabled
    if (cacheProperties.isRedisEnabled())
    {
      RedisCache redisCache = _redisCacheFactory.createRedisCache(cacheName, cacheProperties.getRedisExpire());
      _redisCaches.put(cacheName, redisCache);
      CacheWriterConfiguration cacheWriterConfig = config.getCacheWriterConfiguration();
      // We only need the stale key handler in the case of write-behind caching
      if(null != cacheWriterConfig && cacheWriterConfig.getWriteMode().equals(CacheWriterConfiguration.WriteMode.WRITE_BEHIND))
      {
        RedisCacheStaleKeyHandler staleKeyHandler = new RedisCacheStaleKeyHandler();
        redisCache.registerEventListener(staleKeyHandler);
        // keep hold of the stale key handler so we can check
        _redisCacheStaleKeyHandlers.put(cacheName, staleKeyHandler);
        // Let the stale key handler observe the events of this cache.
        cacheToAdd.getCacheEventNotificationService().registerListener(staleKeyHandler);
      }

      // register the writer and loader
      cacheToAdd.registerCacheWriter(_cacheWriterFactory.createCacheWriter(redisCache));
      // The writer and loader are always registered as a pair; hasRedis treats a cache as
      // Redis-backed only when both are present.
      cacheToAdd.registerCacheLoader(_cacheLoaderFactory.createCacheLoader(redisCache));
    }

    int retryCount = 0;
    // The add is tried up to 101 times in all. The first attempt is free, and the CacheException
    // is rethrown once retryCount goes past 100.
    while (true)
    {
      try
      {
        _manager.addCache(cacheToAdd);
        break;
      }
      catch (CacheException ce)
      {
        if (++retryCount > 100)
        {
          throw ce;
        }
      }
    }
  }

  /**
   * Remove the cache with the given name from this cache manager
   * @param name Name of the cache to remove
   */
  @Override
  public void removeCache(String name)
  {
    checkCacheName(name);
    _manager.removeCache(name);
    _cacheProperties.remove(name);
    _redisCaches.remove(name);
    _redisCacheStaleKeyHandlers.remove(name);
    try
    {
      CacheMonitorService monitorService = CacheMonitorServiceFactory.getInstance();
      CacheMonitor monitor = monitorService.getMonitor(name);
      MonitorUtil.closeMonitor(monitor, monitorService);
    }
    catch (IllegalArgumentException e)
    {
      LogServiceFactory.getInstance().logDebug("No monitor found", e);
    }
  }

  /**
   * Add an element to the given cache with the given key and value
   * @param cacheName Name of the cache to add the element to
   * @param key Key of the element to get
   * @param value Value of the element to get
   */
  @Override
  public void put(String cacheName, String key, @Nullable Object value)
  {
    // The default put passes true, so it skips replicator notification.
    put(cacheName, key, value, true);
  }

  /**
   * Add an element to the given cache with the given key and value
   * @param cacheName Name of the cache to add the element to
   * @param key Key of the element to get
   * @param value Value of the element to get
   * @param doNotNotifyCacheReplicators
   *          Flag to skip cluster-wide notification for a cache put
   */
  @Override
  public void put(String cacheName, String key, @Nullable Object value, boolean doNotNotifyCacheReplicators)
  {
    checkCacheName(cacheName);
    checkCacheKey(key);

    // A put to a cache that does not exist is silently dropped; caches are never created here.
    if (!getCache(cacheName).isPresent())
    {
      return;
    }
    try
    {
      Cache cache = getCache(cacheName).get();
      Element element = new Element(key, value);

      // For Redis-backed caches the put always goes through the writer, and
      // doNotNotifyCacheReplicators is ignored.
      if (hasRedis(cache))
      {
        cache.putWithWriter(element);
      }
      else
      {
        cache.put(element, doNotNotifyCacheReplicators);
      }
    }
    catch (Exception e)
    {
      LOG.logError("Unable to add element with key " + key + " to cache " + cacheName, e);
    }
  }

  private Optional<Element> getElement(String cacheName, String key)
  {
    if (!getCache(cacheName).isPresent())
    {
      return Optional.absent();
    }
    try
    {
      Cache cache = getCache(cacheName).get();
      // A stale key is read from memory only, so an older Redis copy is not loaded over a pending
      // write-behind value.
      if (hasRedis(cache) && isNotStale(cacheName, key))
      {
        return Optional.fromNullable(cache.getWithLoader(key, null, null));
      }
      return Optional.fromNullable(cache.get(key));
    }
    catch (Exception e)
    {
      LOG.logError("Unable to get element with key " + key + " from cache " + cacheName, e);
      return Optional.absent();
    }
  }

  private boolean isNotStale(String cacheName, String key)
  {
    if(_redisCacheStaleKeyHandlers.containsKey(cacheName))
    {
      return !_redisCacheStaleKeyHandlers.get(cacheName).isStale(key);
    }

    return true;
  }

  /**
   * Get an object from the given cache with the given key
   * @param cacheName Name of the cache to get the object from
   * @param key Key of the object to get
   * @return An object with the given key from the given cache
   */
  @Override
  public Object get(String cacheName, String key)
  {
    //short-circuit return null if cache is disabled.
    if (getDisabledCachesSet().contains(cacheName))
    {
      return null;
    }

    checkCacheName(cacheName);
    checkCacheKey(key);
    Optional<Element> element = getElement(cacheName, key);
    if (element.isPresent())
    {
      return element.get().getObjectValue();
    }
    return null;
  }

  /**
   * Flush an object from the given cache with the given key.
   * @param cacheName Name of the cache to flush the object from
   * @param key Key of the object to flush
   */
  @Override
  public void flush(String cacheName, String key)
  {
    checkCacheName(cacheName);
    checkCacheKey(key);

    if (!getCache(cacheName).isPresent())
    {
      return;
    }
    try
    {
      Cache cache = getCache(cacheName).get();

      if (hasRedis(cache))
      {
        cache.removeWithWriter(key);
      }
      else
      {
        cache.remove(key);
      }
    }
    catch (Exception e)
    {
      LOG.logError("Unable to flush element with key " + key + " from cache " + cacheName, e);
    }
  }

  @Override
  public void flushStartsWith(String cacheName, String prefix)
  {
    checkCacheName(cacheName);
    Preconditions.checkNotNull(prefix, "prefix cannot be null");

    if (!getCache(cacheName).isPresent())
    {
      return;
    }
    // For Redis-backed caches the key list comes from Redis, so keys that are not in memory are
    // matched too.
    List<String> keys = getKeys(cacheName);
    List<String> keysToRemove = new ArrayList<String>();
    for (String key: keys)
    {
      if (key.startsWith(prefix))
      {
        keysToRemove.add(key);
      }
    }

    Cache cache = getCache(cacheName).get();
    if (hasRedis(cache))
    {
      for (String key : keysToRemove)
      {
        cache.removeWithWriter(key);
      }
    }
    else
    {
      cache.removeAll(keysToRemove);
    }

  }

  /**
   * Flush all elements from the given cache.
   * @param cacheName Name of the cache to flush all elements from
   */
  @Override
  public void flushAll(String cacheName)
  {
    flushAll(cacheName, false);
  }

  /**
   * Flush all elements from the given cache.
   * @param cacheName
   *          Name of the cache to flush all elements from
   * @param doNotNotifyCacheReplicators
   *          Flag to skip cluster-wide notification for a cache flush
   */
  @Override
  public void flushAll(String cacheName, boolean doNotNotifyCacheReplicators)
  {
    checkCacheName(cacheName);
    if (!getCache(cacheName).isPresent())
    {
      return;
    }

    try
    {
      Cache cache = getCache(cacheName).get();
      // Per-key flushing happens only when notification is wanted. With
      // doNotNotifyCacheReplicators set, only memory is cleared and Redis keeps its entries.
      if (hasRedis(cache) && !doNotNotifyCacheReplicators)
      {
        // flush each key individually so the removal also goes through the Redis writer
        List<String> keys = getKeys(cacheName);
        for (String key : keys)
        {
          flush(cacheName, key);
        }
      }
      else
      {
        cache.removeAll();
      }
    }
    catch (Exception e)
    {
      LOG.logError("Unable to flush all elements from cache " + cacheName, e);
    }
  }

  /**
   * Common method for getting the Cache into an Optional
   * @param cacheName Name of the cache to get
   * @return Optional cache
   */
  private Optional<Cache> getCache(String cacheName)
  {
    return Optional.fromNullable(_manager.getCache(cacheName));
  }

  @Override
  public void stopCache()
  {
    // Only the RMI peer listener is disposed explicitly before shutdown.
    CacheManagerPeerListener peerListener = _manager.getCachePeerListener(RMI);
    if(null != peerListener)
    {
      peerListener.dispose();
    }
    _manager.shutdown();
  }

  /**
   * Create and launch the checker task to evict expired elements in caches.
   */
  private void createCheckerTask()
  {
    String expiryTaskIntervalSeconds = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cache.expirychecker.task.interval");
    // The interval is in seconds and defaults to 300. A non-numeric value throws
    // NumberFormatException from the constructor.
    int seconds = (null != expiryTaskIntervalSeconds) ? Integer.parseInt(expiryTaskIntervalSeconds) : 300;
    AsyncExpiryCheckerTask checkerTask = new AsyncExpiryCheckerTask(_manager);
    Timer timer = new Timer("AsyncExpiryCheckerTask", true);
    // The first run is after 150000 ms (5 * 60 * 1000 / 2, which is 2.5 minutes), and later runs
    // follow every seconds * 1000 ms. A daemon timer does not keep the JVM alive.
    timer.scheduleAtFixedRate(checkerTask, 5 * 60 * 1000 / 2, seconds * 1000);
  }

  /**
   * Task to evict expired elements in caches
   */
  public static class AsyncExpiryCheckerTask extends TimerTask
  {
    private final CacheManager _manager;

    /**
     * Constructor.
     * @param manager Cache Manager, kept for reference
     */
    public AsyncExpiryCheckerTask(CacheManager manager)
    {
      _manager = manager;
    }

    /**
     * Check for and evict expired elements from the caches contained by the Cache Manager
     */
    @Override
    public void run()
    {
      // After shutdown the task returns without work instead of touching a dead manager.
      if (Status.STATUS_ALIVE != _manager.getStatus())
      {
        return;
      }

      for (String cacheName : _manager.getCacheNames())
      {
        Cache cache = _manager.getCache(cacheName);
        // Eternal caches never expire elements, so they are skipped.
        if (!cache.getCacheConfiguration().isEternal())
        {
          try
          {
            _manager.getCache(cacheName).evictExpiredElements();
          }
          catch (Exception e)
          {
            LOG.logError("Unable to evict expired elements in cache " + cacheName, e);
          }
        }
      }
    }
  }

  /**
   * Get the set of names for all of the caches in this manager
   * @return Set of cache names
   */
  @Override
  public Set<String> getCacheNames()
  {
    return new HashSet<String>(Arrays.asList(_manager.getCacheNames()));
  }

  @Override
  public boolean exists(String name)
  {
    checkCacheName(name);
    return getCache(name).isPresent();
  }

  @Override
  public List<String> getKeys(String cacheName)
  {
    checkCacheName(cacheName);
    if (!getCache(cacheName).isPresent())
    {
      return Lists.newArrayList();
    }
    Cache cache = getCache(cacheName).get();
    if (hasRedis(cache))
    {
      return Lists.newArrayList(_redisCaches.get(cacheName).keys());
    }
    return cache.getKeysWithExpiryCheck();
  }

  @Override
  public long getCreationTime(String cacheName, String key)
  {
    checkCacheName(cacheName);
    checkCacheKey(key);
    Optional<Element> element = getElement(cacheName, key);

    // Returns 0 when the element is absent.
    return element.isPresent() ? element.get().getCreationTime() : 0L;
  }

  @Override
  public boolean isPersistent(String cacheName)
  {
    checkCacheName(cacheName);
    Optional<Cache> optional = getCache(cacheName);
    if (!optional.isPresent())
    {
      // Attempt (again) to add the cache
      addCache(cacheName);
      optional = getCache(cacheName);
    }
    if (!optional.isPresent())
    {
      // Adding the cache failed
      String msg = String.format("Attempt to add cache [%s] failed.", cacheName);
      LogServiceFactory.getInstance().logError(msg);
      return false;
    }

    Cache cache = optional.get();
    // A cache counts as persistent only when it is eternal and also backed by Redis.
    return cache.getCacheConfiguration().isEternal() && hasRedis(cache);
  }

  /**
   * @see blackboard.persist.CacheEh#getCacheProperties(String)
   */
  @Override
  public CacheProperties getCacheProperties(String cacheName)
  {
    Preconditions.checkNotNull(cacheName, "cache name cannot be null");
    return _cacheProperties.get(cacheName);
  }

  @Override
  public void enableCache(String name)
  {
    if (StringUtil.notEmpty(name))
    {
      getDisabledCachesSet().remove(name);
    }
  }

  @Override
  public void disableCache(String name)
  {
    if (StringUtil.notEmpty(name))
    {
      getDisabledCachesSet().add(name);
    }
  }

  @SuppressWarnings("unchecked")
  private Set<String> getDisabledCachesSet()
  {
    // The disabled set is stored per context, so disabling affects only callers that share the
    // current context.
    Context context = ContextManagerFactory.getInstance().getContext();
    Set<String> disabledCaches = (Set<String>)context.getAttribute(BLACKBOARD_PERSIST_CACHE_DISABLED_CACHES_KEY);
    if (disabledCaches == null)
    {
      disabledCaches = new HashSet<String>();
      context.setAttribute(BLACKBOARD_PERSIST_CACHE_DISABLED_CACHES_KEY, disabledCaches);
    }
    return disabledCaches;
  }

  private void checkCacheName(String name)
  {
    Preconditions.checkNotNull(name, "cache name is null which is not expected, please provide a valid cache name");
  }

  private void checkCacheKey(String key)
  {
    Preconditions.checkNotNull(key, "Cache key is null. This will cause cache misses and may impact performance. Please report this bug");
  }

  private boolean hasRedis(Cache cache)
  {
    CacheWriter cacheWriter = cache.getRegisteredCacheWriter();
    boolean hasRedisWriter = (cacheWriter != null && cacheWriter instanceof RedisCacheWriter);
    boolean hasRedisLoader = getRedisCacheLoader(cache).isPresent();

    return hasRedisWriter && hasRedisLoader;
  }

  private Optional<RedisCacheLoader> getRedisCacheLoader(Cache cache)
  {
    for(CacheLoader loader : cache.getRegisteredCacheLoaders())
    {
      if(loader instanceof RedisCacheLoader)
      {
        return Optional.of((RedisCacheLoader)loader);
      }
    }
    return Optional.absent();
  }

}
