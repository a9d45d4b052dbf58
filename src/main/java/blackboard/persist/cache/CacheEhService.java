package blackboard.persist.cache;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.CacheEh;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.memory.PanicRoom;
import blackboard.util.memory.Panicable;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Service to manage Redis backed EhCache implementation
 *
 */
public class CacheEhService
{
  //Singleton factory of CacheEhService
  public static final IFactory<CacheEhService> Factory = SingletonFactory.getFactory(CacheEhService.class);

  private volatile CacheEhImpl _cache;
  private boolean IS_INITIALIZING;

  /**
   * Get the global singleton cache manager, instantiates it if necessary
   *
   * @return The cache manager
   */
  @SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="Deliberate use of double-checked locking " +
          "to support the isInitialized method")
  public CacheEh getCache()
  {
    // The unsynchronized check on the volatile field avoids taking the lock once the cache exists;
    // initializeCache checks again under the lock.
    if (_cache == null)
    {
      initializeCache();
    }
    return _cache;
  }

  /**
   * Initialize the cache
   */
  private synchronized void initializeCache()
  {
    if (null == _cache)
    {
      // A constructor that calls back into getCache on the same thread reenters this monitor; the
      // flag turns that into an IllegalStateException instead of a second build.
      Preconditions.checkState(!IS_INITIALIZING, "Loop detected during cache initialization");
      IS_INITIALIZING = true;
      try
      {
        _cache = new CacheEhImpl();
        // Every cache is emptied right after construction, so a new manager starts with no elements.
        _cache._manager.clearAll();
      }
      finally
      {
        IS_INITIALIZING = false;
      }

      // A low-memory handler is registered on each initialization, including ones after shutdown.
      PanicRoom.getInstance().registerMemoryPanic(new CachePanicRoom());
    }
  }

  /**
   * Allows callers to determine whether the cache has been initialized
   * Checks the field directly, so no initialization is triggered
   *
   * @return true if the cache is initialized, false otherwise
   */
  public boolean isInitialized()
  {
    return null != _cache;
  }

  /**
   * Flushes the caches when memory runs low
   */
  private class CachePanicRoom implements Panicable
  {
    /**
     * @see Panicable#cleanupOnLowMemory()
     */
    @Override
    public void cleanupOnLowMemory()
    {
      flushCache();
    }
  }

  /**
   * Clear all the elements in the cache manager singleton
   */
  public synchronized void flushCache()
  {
    if (isInitialized())
    {
      LogService log = LogServiceFactory.getInstance();
      log.logInfo(String.format("CacheEh: flushing all caches"));
      _cache._manager.clearAll();
    }
  }

  /**
   * Shutdown the singleton cache manager
   */
  public synchronized void shutdown()
  {
    if(isInitialized())
    {
      _cache.stopCache();
      // Clearing the field lets a later getCache build a fresh manager.
      _cache = null;
      IS_INITIALIZING = false;
    }
  }


}
