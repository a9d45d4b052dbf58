/*
 * Caches entities of one class as flat arrays of column values keyed by their positive primary
 * key, and rebuilds entities from those arrays on read. On put, prepareStatement marshals every
 * mapping of the object map into a capturing statement, and the captured values become the cached
 * entry. On read, the array is joined with a column-label map and a SQL-type array into a
 * ParameterMapResultSet, which the map's unmarshaller reads like a database row. The label map and
 * type array live in the same cache under two reserved negative keys, so a read finds nothing
 * until a put or marshall has recorded the types.
 */
package blackboard.persist.dao.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import blackboard.data.Identifiable;
import blackboard.persist.CacheProperties;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.ResultCache;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.OracleCompatibleCapturingStatement;
import blackboard.persist.impl.ParameterMapResultSet;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.log.LogService;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSortedMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of a result cache, stores all results according to the identity of the target object. This
 * implementation stores all the parameters of the select list as well as the type of each parameter. The column ordinal
 * positions are captured and stored for all subsequent results. Thus, this implementation is easily converted when
 * needed back into a result set. This decouples the result cache implementation from other dependencies and depended
 * upon services.
 */
public final class DefaultResultCache<T extends Identifiable> extends AbstractNativeEhCache<Long, Object> implements ResultCache<T>
{

  /**
   * Reserved keys for shared metadata; they cannot clash with entity entries because
   * putResultInternal accepts only keys greater than zero.
   */
  private static final long   COLUMN_NAMES_KEY = -1;
  private static final long   TYPES_KEY        = -2;

  private final Class<T>      _targetClass;
  private final DbObjectMap   _map;
  private final DatabaseContainer     _container;
  private final LogService    _logService;

  public DefaultResultCache(String cacheName, Class<T> targetClass, DbObjectMap map, CacheEhService cacheService, DatabaseContainer container, LogService logService)
  {
    this(cacheName, targetClass, map, cacheService, container, Optional.<CacheProperties>absent(), logService);
  }

  DefaultResultCache(String cacheName, Class<T> targetClass, DbObjectMap map, CacheEhService cacheService, DatabaseContainer container, Optional<CacheProperties> cacheProperties, LogService logService)
  {
    super(cacheName, cacheService, cacheProperties);
    _targetClass = checkNotNull(targetClass);
    _map = checkNotNull(map);
    _container = checkNotNull(container);
    _logService = logService;
  }

  @Override
  public Class<T> getTargetClass()
  {
    return _targetClass;
  }

  protected DbObjectMap getMap()
  {
    return _map;
  }

  @Override
  public Optional<T> getResult(T t)
  {
    checkNotNull(t, "The entity cannot be null");
    return getResultById(t.getId());
  }

  public static Long getKey(Id id)
  {
    // Checked only by assertions; getResultById and putResultInternal validate the id with
    // checkArgument before reaching this cast.
    assert id instanceof PkId : "Id was not a PkId";
    assert id.isSet() : "An unset id was found";
    return ((PkId)id).getKey();
  }

  @Override
  public Optional<T> getResultById(Id id)
  {
    checkNotNull(id, "The id cannot be null");
    checkArgument(id.isSet(), "The id is not set: %s", id);

    Long key = getKey(id);
    return getResultByKey(key);
  }

  @Override
  public Optional<T> getResultByKey(Long key)
  {
    try {
      // A present entry is the Object[] of column values written by putResultInternal.
      Optional<Object> parameters = get(key);

      if (parameters.isPresent()) {

        Integer[] sqlTypes = getSqlTypes();

        // Types are missing until a put or marshall has run, or if their entry was removed; the
        // values then cannot be typed and the lookup counts as a miss.
        if (null != sqlTypes) {
          ParameterMapResultSet resultSet = new ParameterMapResultSet(getColumnLabels(), (Object[])parameters.get(), sqlTypes);
          return unmarshall(resultSet);
        }

      }
    } catch (Exception e) {
      // Any failure, including a RuntimeException wrapped by unmarshall, is logged and reported as
      // a miss rather than thrown.
      logError("Error while getting cached result for key: " + key, e);
    }

    return Optional.absent();
  }

  @Override
  public void putResult(T t, boolean doNotNotifyCacheReplicators)
  {
    putResultInternal(t, false, doNotNotifyCacheReplicators);
  }

  @Override
  public void putResultQuiet(T t)
  {
    putResultInternal(t, true, true);
  }

  private void putResultInternal(T t, boolean quiet, boolean doNotNotifyCacheReplicators)
  {

    checkNotNull(t);
    // isAssignableFrom also admits subclasses of the target class.
    checkArgument(_targetClass.isAssignableFrom(t.getClass()), "Only results of return type %s may be cached, found %s", _targetClass.getCanonicalName(), t.getClass().getCanonicalName());

    Id id = t.getId();
    checkArgument(id instanceof PkId, "Id must be a PkId");
    checkArgument(id.isSet(), "Id must be set");
    // Positive keys keep entity entries apart from the reserved negative metadata keys.
    checkArgument(((PkId)id).getKey() > 0, "Key must be greater than zero");

    try {
      Long key = getKey(id);
      // prepareStatement also refreshes the shared SQL-type entry as a side effect.
      Object[] parameters = getParameters(t);

      if (quiet) {
        putQuiet(key, parameters);
      }
      else {
        put(key, parameters, false, doNotNotifyCacheReplicators);
      }

    } catch (Exception e) {
      // Marshalling errors arrive here wrapped and are logged; because the put comes after
      // marshalling, a failed call stores no entry for the key.
      logError("Error while putting result: " + t, e);
    }

  }

  @Override
  public void removeResult(Id id)
  {
    remove(getKey(id));
  }

  @Override
  public void removeAllResults()
  {
    removeAll();
  }

  private void logError(String message, Throwable t)
  {
    _logService.getDefaultLog().logError(message, t);
  }

  /**
   * Builds the same result set a cache read would, straight from a live entity, without storing
   * its values (the type entry is still refreshed).
   */
  ParameterMapResultSet marshall(T t)
  {
    OracleCompatibleCapturingStatement stmt = prepareStatement(t);
    return new ParameterMapResultSet(getColumnLabels(), stmt.getParameters(), stmt.getSqlTypes());
  }

  private Object[] getParameters(T t)
  {
    return prepareStatement(t).getParameters();
  }

  private Map<String, Integer> getColumnLabels()
  {
    Optional<Object> columnLabels = get(COLUMN_NAMES_KEY);
    // On a miss the supplier computes and stores the labels; later calls read the stored HashMap,
    // while that first call returns a sorted immutable copy.
    return (Map<String, Integer>)columnLabels.or(_columnLabelSupplier);
  }

  private final Supplier<?> _columnLabelSupplier = new Supplier<Map<String, Integer>>() {

    @Override
    public Map<String, Integer> get()
    {
      Map<String, Integer> columnLabels = new HashMap<>();

      // Positions start at 1 and advance once per column across mappings in list order, matching
      // the positions prepareStatement assigns, so label N names the Nth captured value; mappings
      // with columns [a] and [b, c] give a=1, b=2, c=3.
      int position = 1;
      for (Mapping mapping : _map.getMappingList()) {
        for (String column : mapping.getColumns()) {
          Integer put = columnLabels.put(column, position);
          assert null == put : "A duplicate column was added: " + column;
          ++position;
        }
      }

      putQuiet(COLUMN_NAMES_KEY, columnLabels, true);
      return ImmutableSortedMap.copyOf(columnLabels);
    }

  };

  protected Integer[] getSqlTypes()
  {
    Optional<Object> opt = get(TYPES_KEY);
    // Null, not an empty array, signals that no types have been captured yet; getResultByKey tests
    // for it.
    return (opt.isPresent()) ? (Integer[])opt.get() : null;
  }

  private OracleCompatibleCapturingStatement prepareStatement(T t)
  {

    OracleCompatibleCapturingStatement stmt = new OracleCompatibleCapturingStatement();

    // Each mapping writes its columns starting at position and reports how many it wrote, so
    // position always holds the next free parameter index.
    int position = 1;
    for (Mapping mapping : _map.getMappingList()) {

      try {
        Object targetValue = _map.getTargetValue(t, mapping.getName());
        int numCols = mapping.marshall(_container, stmt, position, targetValue);

        assert numCols == mapping.getColumns().length : "The mapping marshalled fewer columns than expected";
        position += numCols;
      } catch (PersistenceException | SQLException e) {
        // Checked exceptions are rethrown wrapped in a RuntimeException; the callers in this class
        // catch and log them.
        throw Throwables.propagate(e);
      }

    }

    // Every marshal overwrites the shared types, so cached value arrays are read back with the
    // types of the most recently marshalled entity.
    putQuiet(TYPES_KEY, stmt.getSqlTypes(), true);
    return stmt;
  }

  Optional<T> unmarshall(ResultSet rs)
  {
    DbUnmarshaller unmarshaller = _map.getUnmarshaller();
    // The unmarshaller reads its row from rs; a null result becomes an absent Optional.
    unmarshaller.init(_container, rs);

    try {
      return Optional.fromNullable((T)unmarshaller.unmarshall());
    } catch (SQLException | PersistenceException e) {
      throw Throwables.propagate(e);
    }

  }

}
