package blackboard.platform.servlet.processing.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.cache.SimpleCache;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Provides an API to add, remove, and retrieve Futures and Callables from a cache so that they
 * can be retrieved later on.
 *
 */
public final class LongRunningTaskCache extends SimpleCache
{

  /**
   * This cache is a Singleton so that all components can agree on what exactly is in it. If there
   * multiple unassociated instances of this cache then all bets are off as to what will actually
   * be returned.
   */
  private static final Supplier<LongRunningTaskCache> CACHE_SUPPLIER =
      Suppliers.memoize(new Supplier<LongRunningTaskCache>()
      {

        public LongRunningTaskCache get()
        {
          return new LongRunningTaskCache();
        }

      });

  /**
   * Prefix for long running tasks that are of the Future type.
   */
  private static final String FUTURE_PREFIX = "futuretask:";

  /**
   * Prefix for long running tasks that are Callable.
   */
  private static final String CALLABLE_PREFIX = "callable:";

  /*
   * Prefix identifying the virtual installation the task belongs to.
   */
  private static final String VIRTUAL_INSTALLATION = "vi:bbuid:";

  /**
   * Cache Name.
   */
  public static final String CACHE_NAME = "taskCache";

  /**
   * Set from the default instance name at construction and used in every key, so two virtual
   * installations sharing the cache never see each other's tasks. It stays null if the lookup
   * fails, and keys then contain the text "null".
   */
  private String _viUID = null;


  /**
   * Use getInstance instead
   */
  private LongRunningTaskCache()
  {
    super(CACHE_NAME);
    try
    {
      _viUID =  BbDatabase.getDefaultInstanceName();
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Problem instantiating LongRunningTask Cache", e);
    }
  }


  /**
   * Use this to get an instance of this cache
   * @return the shared cache instance
   */
  public static LongRunningTaskCache getInstance()
  {
    return CACHE_SUPPLIER.get();
  }



  /**
   * Retrieves an item from the cache based on the unique identifier provided.
   *
   * @param id
   * @return Future
   */
  public Future<?> getTaskById(String id) throws Exception
  {
    // Key layout is "vi:bbuid:<viUID>:futuretask:<id>". For example, viUID "a1" and id "42" give
    // "vi:bbuid:a1:futuretask:42". It must match the layout used in putTaskInCache and
    // flushTaskByTaskId.
    String key = VIRTUAL_INSTALLATION + _viUID + ":" + FUTURE_PREFIX + id;
    return (Future<?>) getCache().get(CACHE_NAME, key);
  }


  /**
   * Retrieves an item from the cache based on the unique identifier provided.
   *
   * @param id
   * @return Callable
   */
  public Callable<?> getCallableById(String id)
  {
    // Same layout as the Future key, with the callable prefix in its place, so one id maps to two
    // separate entries.
    StringBuilder key = new StringBuilder(VIRTUAL_INSTALLATION + _viUID + ":" + CALLABLE_PREFIX);
    key.append(id);
    return (Callable<?>) getCache().get(CACHE_NAME, key.toString());
  }


  /**
   * Inserts a Future and the Callable that created it into the cache with the unique identifier.
   * Items retrieved from the cache should not be modified.
   *
   * @param id
   * @param callable
   * @param taskFuture
   */
  public void putTaskInCache(String id, Callable<?> callable, Future<?> taskFuture)
  {
    String key = VIRTUAL_INSTALLATION + _viUID + ":" + FUTURE_PREFIX + id;
    StringBuilder callableKey = new StringBuilder(VIRTUAL_INSTALLATION + _viUID + ":" + CALLABLE_PREFIX);

    callableKey.append(id);

    // The Future and its Callable are stored under sibling keys derived from the same id.
    // flushTaskByTaskId removes both, so the two keys must stay built the same way.
    getCache().put(CACHE_NAME, key, taskFuture);
    getCache().put(CACHE_NAME, callableKey.toString(), callable);
  }


  /**
   * Removes a Future and its Callable from the cache based on the unique identifier provided.
   *
   * @param id
   */
  public void flushTaskByTaskId(String id) {
    getCache().flush(CACHE_NAME, VIRTUAL_INSTALLATION + _viUID + ":" + FUTURE_PREFIX + id);
    getCache().flush(CACHE_NAME, VIRTUAL_INSTALLATION + _viUID + ":" + CALLABLE_PREFIX + id);
  }
  
  /**
   * Changing this after tasks are stored leaves those tasks under the old prefix, where later
   * lookups will no longer find them.
   */
  public void setVIBbUID(String viUID) {
     _viUID = viUID;
  }
}
