/*
 * Caches query outcomes in two forms: entity-list queries store only the primary keys of their
 * results under a key derived from the query, while the entities go to the associated result
 * cache; scalar queries store a single immutable value directly. Reads rebuild a list by looking
 * up each key in the result cache and succeed only if every entity is still present; otherwise the
 * query entry is dropped. A listener on the result cache's monitor clears all query entries
 * whenever a result is added, removed or updated, or that cache is emptied. Errors are logged, or
 * rethrown when failFast is set.
 */
package blackboard.persist.dao.impl;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import blackboard.data.Identifiable;
import blackboard.persist.CacheProperties;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.ResultCache;
import blackboard.persist.dao.SelectQueryCache;
import blackboard.persist.impl.QueryKey;
import blackboard.persist.impl.QueryKeyGenerator;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogService.Verbosity;
import blackboard.platform.monitor.cache.CacheElementEvent;
import blackboard.platform.monitor.cache.CacheElementListener;
import blackboard.platform.monitor.cache.CacheMonitorEvent;
import blackboard.platform.monitor.cache.CacheMonitorListener;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheStatusEvent;
import blackboard.platform.monitor.cache.CacheStatusListener;
import blackboard.platform.monitor.cache.impl.CacheMonitorImpl;
import blackboard.platform.monitor.impl.MonitorSupport;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * Caches the results of a query, but each individual result is stored independently in a result cache implementation.
 * The result keys are stored against the query key. This way, individual results can be updated independently of query
 * results. Basic cache monitoring is also supported to detect cache updates in different VMs when using a non clustered
 * cache.
 */
public final class DefaultSelectQueryCache<T extends Identifiable> extends AbstractNativeEhCache<QueryKey, Object> implements SelectQueryCache<T>
{

  /**
   * Result classes accepted by the scalar methods; enforced only by an assertion in
   * checkResultType.
   */
  private static final Set<Class<?>> SUPPORTED_TYPES = Sets.newHashSet();

  static {
    Collections.addAll(SUPPORTED_TYPES, String.class, BigDecimal.class, Boolean.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Byte[].class, Date.class, Time.class, Timestamp.class);
  }

  /**
   * Shared sentinel for queries that returned nothing; getResults recognizes it by identity.
   */
  static final List            NO_RESULTS                = ImmutableList.of();

  private final ResultCache<T> _resultCache;
  private final DatabaseContainer      _container;
  private final CacheMonitorService    _cacheMonitorService;
  private final LogService     _logService;
  private final boolean        _failFast;

  /**
   * Matches a listener already registered for a query cache of this name, so associateResultCache
   * adds no duplicates.
   */
  private Predicate<? super CacheMonitorListener> _listenerPredicate = new Predicate<CacheMonitorListener>() {

    @Override
    public boolean apply(CacheMonitorListener listener)
    {
      return (listener instanceof ResultCacheElementListener && ((ResultCacheElementListener)listener).getQueryCacheName().equals(DefaultSelectQueryCache.this.getCacheName()));
    }
  };

  public static final Function<Identifiable, Long> IDENTIFIABLE_TO_KEY = new Function<Identifiable, Long>() {

    @Override
    public Long apply(Identifiable input)
    {
      return DefaultResultCache.getKey(input.getId());
    }

  };

  DefaultSelectQueryCache(String cacheName, ResultCache<T> resultCache, DatabaseContainer container, CacheEhService cacheService, CacheMonitorService cacheMonitorService, LogService logService)
  {
    this(cacheName, resultCache, container, cacheService, cacheMonitorService, Optional.<CacheProperties>absent(), logService, false);
  }

  /**
   * @param failFast fail immediately instead of logging errors
   */
  DefaultSelectQueryCache(String cacheName, ResultCache<T> resultCache, DatabaseContainer container, CacheEhService cacheService, CacheMonitorService cacheMonitorService, Optional<CacheProperties> cacheProperties, LogService logService, boolean failFast)
  {
    super(cacheName, cacheService, cacheProperties);
    _resultCache = checkNotNull(resultCache);
    _container = checkNotNull(container);
    _cacheMonitorService = checkNotNull(cacheMonitorService);
    _logService = checkNotNull(logService);
    _failFast = failFast;
  }

  @Override
  public void putResults(SelectQuery query)
  {

    QueryKey key = null;

    try {

      // The key is assigned before locking, so finally releases the lock only when a key was
      // generated.
      key = generateKey(query);

      acquireWriteLock(key);

      List<T> results = query.getResults();
      List<Long> resultKeys;

      if (results.isEmpty()) {
        resultKeys = NO_RESULTS;
      }
      else {
        // Each entity is written to the result cache first; this cache keeps only its key.
        for (T result : results) {
          _resultCache.putResultQuiet(result);
        }

        resultKeys = FluentIterable.from(results)
                                   .transform(IDENTIFIABLE_TO_KEY)
                                   .toList();
      }

      // An empty result is stored as the shared sentinel rather than a new list.
      put(key, resultKeys);
    } catch (Exception e) {
      logError("Error while setting cache results for query: " + key, e);
    } finally {
      if (null != key) {
        releaseWriteLock(key);
      }
    }
  }

  @Override
  public Optional<List<T>> getResults(SelectQuery query)
  {

    Optional<List<T>> results = Optional.absent();

    try {

      QueryKey key = generateKey(query);
      acquireReadLock(key);

      try {

        // Reads the native cache element directly instead of going through get(key).
        Element element = getNativeCache().get(key);

        if (null != element) {
          List<Long> resultKeys = (List<Long>)element.getObjectValue();

          // Identity check: only the sentinel instance takes the empty branch; any other list is
          // resolved key by key.
          if (NO_RESULTS != resultKeys) {
            List<T> resultList = Lists.newArrayListWithCapacity(resultKeys.size());

            // Stops at the first key whose entity is gone from the result cache; keys [5, 9, 12]
            // with 9 missing give resultList [5], size 1 against 3, so results stays absent.
            for (Long resultKey : resultKeys) {
              Optional<T> result = _resultCache.getResultByKey(resultKey);
              if (result.isPresent()) {
                resultList.add(result.get());
              }
              else {
                break;
              }
            }

            if (resultList.size() == resultKeys.size()) {
              results = Optional.of(resultList);
            }

          }
          else {
            List<T> noResult = NO_RESULTS;
            results = Optional.of(noResult);
          }

        }
      } finally {
        releaseReadLock(key);
      }

      // A missing or incomplete list is removed after the read lock is released, so the next
      // putResults rebuilds it; this also runs on a plain miss.
      if (!results.isPresent()) {
        remove(key);
      }

      return results;

    } catch (Exception e) {
      logError("Error while getting cache results for query: " + query, e);
    }
    return Optional.absent();
  }

  @Override
  public <R> void putResult(SelectQuery query, Class<R> resultType)
  {

    try {

      QueryKey key = generateKey(query);
      Optional<R> result = fromNullable((R)query.getResult());

      // A null query result is rejected, so scalar entries are never null.
      checkArgument(result.isPresent(), "Query.getResult must return a result");
      checkResultType(result, resultType);

      put(key, result.get());

    } catch (Throwable t) {
      // Because Throwable is caught, it is first passed to ExceptionUtil.checkForThreadDeath and
      // only then logged.
      ExceptionUtil.checkForThreadDeath(t);
      logError("Error while putting result for query " + query, t);
    }

  }

  @Override
  public <R> Optional<R> getResult(SelectQuery query, Class<R> resultType)
  {
    try {
      QueryKey key = generateKey(query);
      // Absent when nothing is cached for the query.
      Optional<R> result = (Optional<R>)get(key);
      checkResultType(result, resultType);
      return result;

    } catch (Throwable t) {
      ExceptionUtil.checkForThreadDeath(t);
      logError("Error while getting result for query " + query, t);
      return Optional.absent();
    }

  }

  private <R> void checkResultType(Optional<R> queryResult, Class<R> resultType)
  {
    assert SUPPORTED_TYPES.contains(resultType) : "Only boxed primitives and SQL immutable types are supported";

    if (queryResult.isPresent()) {
      R result = queryResult.get();
      // Passes when resultType is the result's own class or a subclass of it; an Integer result
      // checked against Long fails.
      checkArgument(result.getClass().isAssignableFrom(resultType), "Result is not of type %s, found %s", resultType, result.getClass());
    }

  }

  private QueryKey generateKey(SelectQuery query)
  {
    return QueryKeyGenerator.generateKey(query, _container);
  }

  private void removeAllQueries()
  {
    removeAll();
  }

  @Override
  protected void cacheAdded(Cache cache)
  {
    // When the underlying cache is created, the listener is attached to the result cache's
    // monitor.
    associateResultCache(_resultCache);
  }

  @Override
  public void associateResultCache(ResultCache<?> resultCache)
  {
    // The cast to CacheMonitorImpl gives access to its MonitorSupport and the listeners already
    // registered.
    CacheMonitorImpl monitor = (CacheMonitorImpl)_cacheMonitorService.getMonitor(resultCache.getCacheName());
    MonitorSupport<CacheMonitorEvent, CacheMonitorListener> monitorSupport = monitor.getMonitorSupport();
    Optional<CacheMonitorListener> listener = FluentIterable.from(monitorSupport.getListeners()).firstMatch(_listenerPredicate);

    if (!listener.isPresent()) {
      // Switches the monitor support out of async mode before attaching the listener.
      monitorSupport.setAsync(false);
      monitor.addMonitorListener(getElementListener());
    }
  }

  CacheElementListener getElementListener()
  {
    return new ResultCacheElementListener(this);
  }

  @Override
  protected CacheProperties getCacheProperties(String cacheName)
  {
    return new CacheProperties(cacheName).needsClusterInvalidation(false); // flushed via cache monitor event
  }

  private void logError(String message, Throwable t)
  {
    log(message, t, Verbosity.ERROR);
  }

  private void log(String message, Throwable t, Verbosity verbosity)
  {
    // With failFast the throwable is rethrown, wrapped if checked, instead of logged, so every
    // catch block in this class then throws.
    if (_failFast) {
      throw Throwables.propagate(t);
    }
    _logService.getDefaultLog().log(message, t, verbosity);
  }

  /**
   * Clears all query entries on any change that can alter cached results; evictions and expiries
   * are left alone, since getResults drops a key list with a missing entity on its next read.
   */
  private static class ResultCacheElementListener implements CacheElementListener, CacheStatusListener
  {

    private final DefaultSelectQueryCache<?> _queryCache;

    public ResultCacheElementListener(DefaultSelectQueryCache<?> queryCache)
    {
      _queryCache = checkNotNull(queryCache);
    }

    public String getQueryCacheName()
    {
      return _queryCache.getCacheName();
    }

    @Override
    public void elementAdded(CacheElementEvent event)
    {
      _queryCache.removeAllQueries();
    }

    @Override
    public void elementEvicted(CacheElementEvent event)
    {
    }

    @Override
    public void elementExpired(CacheElementEvent event)
    {
    }

    @Override
    public void elementRemoved(CacheElementEvent event)
    {
      _queryCache.removeAllQueries();
    }

    @Override
    public void elementUpdated(CacheElementEvent event)
    {
      _queryCache.removeAllQueries();
    }

    @Override
    public void cacheDisposed(CacheStatusEvent event)
    {
    }

    @Override
    public void cacheEmptied(CacheStatusEvent event)
    {
      _queryCache.removeAllQueries();
    }

    @Override
    public void cacheStatsUpdated(CacheStatusEvent event)
    {
    }

  }
}
