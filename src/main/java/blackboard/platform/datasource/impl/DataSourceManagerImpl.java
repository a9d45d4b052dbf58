/*
 * Implements the data source facade on a private SimpleDAO mapped by DataSourceDbMap, with
 * DataSourceCache in front of single-record reads. Lookups by id or batchUid try the cache first,
 * fall back to the DAO, and then cache what they loaded; updates refresh the cache and removals
 * flush it by id. Both writes turn a SQL violation of the batchUid unique constraint into
 * PersistenceConstraintRuntimeException, so callers can tell duplicates from other persistence
 * failures. The existence check, the id lookup, load-or-create and remove-by-batchUid all go
 * through loadByBatchUid and share its caching.
 */
package blackboard.platform.datasource.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceConstraintRuntimeException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.datasource.DataSourceSearch;
import blackboard.persist.datasource.impl.DataSourceCache;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.dataintegration.impl.DataIntegrationDAO;
import blackboard.platform.datasource.DataSourceManager;
import blackboard.platform.integration.service.impl.DataSourceDbMap;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.util.List;

public class DataSourceManagerImpl implements DataSourceManager
{
  /**
   * DAO bound to DataSourceDbMap.MAP that adds a batchUid lookup and a search-driven list load to
   * the generic operations the manager uses (persist, deleteById, loadById, loadAll).
   */
  private static class DataSourceDAO extends SimpleDAO<BbDataSource>
  {
    public DataSourceDAO()
    {
      super(DataSourceDbMap.MAP);
    }

    /**
     * @param batchUid
     *          the batchUid of the DataSource to load
     * @return DataSource with a matching batchUid
     * @throws KeyNotFoundException
     *           if no datasource entry exists in learn
     */
    public BbDataSource loadByBatchUid(String batchUid) throws KeyNotFoundException
    {
      // Selects over the same map, restricted to rows whose BatchUid column equals the argument;
      // the declared KeyNotFoundException reaches the manager, which treats it as the not-found
      // signal.
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

      query.addWhere("BatchUid", batchUid);

      return getDAOSupport().load(query);
    }

    public List<BbDataSource> loadByDataSourceSearch(DataSourceSearch dataSourceSearch)
    {
      // The search object supplies the whole query, so the filtering is decided entirely by
      // DataSourceSearch.
      return getDAOSupport().loadList(dataSourceSearch.getQuery());
    }
  }

  private DataSourceDAO _dao = new DataSourceDAO();

  @Override
  public BbDataSource createDataSource(String batchUid, String description)
  {
    // Null or empty batchUid is rejected before any database work; the same guard is repeated in
    // isExistingDataSource, getDataSourceId and loadOrCreateDataSourceForBatchUid.
    if (StringUtil.isEmpty(batchUid))
    {
      throw new IllegalArgumentException("batchUid cannot be null or empty");
    }

    BbDataSource source = new BbDataSource();
    source.setBatchUid(batchUid);
    source.setDescription(description);

    try
    {
      _dao.persist(source);
    }
    catch (PersistenceRuntimeException e)
    {
      // A duplicate batchUid shows up as a violation of data_source_ak1 and is rewrapped under
      // that constraint name; any other persistence failure is rethrown unchanged.
      if (ExceptionUtil.isSqlConstraintViolation(e, DUPLICATE_BATCHUID_CONSTRAINT))
      {
        throw new PersistenceConstraintRuntimeException(DUPLICATE_BATCHUID_CONSTRAINT, e);
      }
      else
      {
        throw e;
      }
    }

    // The new record is not put in the cache here, so the first later lookup loads it through the
    // DAO and caches it then.
    return source;
  }

  @Override
  public void updateDataSource(BbDataSource dataSource)
  {
    // Only records that already carry a valid primary key are accepted, which keeps creation in
    // createDataSource.
    if (!Id.isValidPkId(dataSource.getId()))
    {
      throw new IllegalArgumentException("May not create new data sources with this method");
    }

    try
    {
      _dao.persist(dataSource);
      // The cache is refreshed only after persist returns, so a failed write leaves any previously
      // cached copy as it was.
      DataSourceCache.getInstance().putDataSourceInCache(dataSource);
    }
    catch (PersistenceRuntimeException e)
    {
      if (ExceptionUtil.isSqlConstraintViolation(e, DUPLICATE_BATCHUID_CONSTRAINT))
      {
        throw new PersistenceConstraintRuntimeException(DUPLICATE_BATCHUID_CONSTRAINT, e);
      }
      else
      {
        throw e;
      }
    }
  }

  @Override
  public void removeDataSource(Id dataSourceId)
  {
    // Integrations tied to this data source are unslaved only when the id is valid; the delete and
    // the cache flush by id run in either case.
    if (Id.isValid(dataSourceId))
    {
      (new DataIntegrationDAO()).unslaveIntegrationsById(dataSourceId);
    }
    _dao.deleteById(dataSourceId);
    DataSourceCache.getInstance().flushDataSourceById(dataSourceId);
  }

  @Override
  public void removeByBatchUid(String batchUid) throws KeyNotFoundException
  {
    // An unknown batchUid throws KeyNotFoundException here, before anything is removed.
    BbDataSource dataSource = loadByBatchUid(batchUid);
    removeDataSource(dataSource.getId());
  }

  @Override
  public boolean isExistingDataSource(String batchUid)
  {
    if (StringUtil.isEmpty(batchUid))
    {
      throw new IllegalArgumentException("batchUid cannot be null or empty");
    }

    try
    {
      // Existence is tested by attempting the load: KeyNotFoundException means absent, and a hit
      // also leaves the record cached.
      loadByBatchUid(batchUid);
      return true;
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
  }

  @Override
  public Id getDataSourceId(String batchUid) throws KeyNotFoundException
  {
    if (StringUtil.isEmpty(batchUid))
    {
      throw new IllegalArgumentException("batchUid cannot be null or empty");
    }
    return loadByBatchUid(batchUid).getId();
  }

  @Override
  public Id loadOrCreateDataSourceForBatchUid(String batchUid)
  {
    if (StringUtil.isEmpty(batchUid))
    {
      throw new IllegalArgumentException("batchUid cannot be null or empty");
    }
    BbDataSource dataSource;
    try
    {
      dataSource = loadByBatchUid(batchUid);
    }
    catch (KeyNotFoundException knf)
    {
      // A missing batchUid gets a new data source with an empty description, and its id is
      // returned just as a found one would be.
      dataSource = createDataSource(batchUid, "");
    }
    return dataSource.getId();
  }

  @Override
  public List<BbDataSource> loadAll()
  {
    return _dao.loadAll();
  }

  @Override
  public List<BbDataSource> loadByDataSourceSearch(DataSourceSearch dataSourceSearch)
  {
    return _dao.loadByDataSourceSearch(dataSourceSearch);
  }

  @Override
  public BbDataSource loadById(Id dataSourceId) throws KeyNotFoundException
  {
    BbDataSource dataSource;

    // A cache hit returns at once without touching the database.
    dataSource = DataSourceCache.getInstance().getDataSourceById(dataSourceId);

    // returns null if not in cache
    if (null != dataSource)
    {
      return dataSource;
    }

    // An unknown id leaves through the DAO's KeyNotFoundException, so the put below is skipped and
    // nothing is cached for it.
    dataSource = _dao.loadById(dataSourceId);

    DataSourceCache.getInstance().putDataSourceInCache(dataSource);

    return dataSource;
  }

  @Override
  public BbDataSource loadByBatchUid(String batchUid) throws KeyNotFoundException
  {
    BbDataSource dataSource;

    // Same cache-first pattern as loadById, but the cache is queried by batchUid.
    dataSource = DataSourceCache.getInstance().getDataSourceByBatchUid(batchUid);

    // returns null if not in cache
    if (null != dataSource)
    {
      return dataSource;
    }

    dataSource = _dao.loadByBatchUid(batchUid);

    DataSourceCache.getInstance().putDataSourceInCache(dataSource);

    return dataSource;
  }
}
