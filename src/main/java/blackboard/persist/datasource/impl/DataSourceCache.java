/*
 * Keeps one process-wide cache of BbDataSource objects in the "datasourceCache" region. Each
 * source is stored under two keys: one built from its id's external string and one from its batch
 * uid. putDataSourceInCache writes the same object under both keys. Each flush method reads the
 * cached object by one key to build the other, so both entries are removed together.
 */
package blackboard.persist.datasource.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.persist.CacheEh;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

public class DataSourceCache extends SimpleCache
{
  public static final String CACHE_NAME = "datasourceCache";
  private static final DataSourceCache dataSourceCache = new DataSourceCache();
  private static final String ID_KEY_PREFIX = "datasource:id:";
  private static final String BATCH_UID_KEY_PREFIX = "datasource:batch_uid:";

  private DataSourceCache()
  {
    // The literal is the same as CACHE_NAME, so every method below works on the region created
    // here.
    super("datasourceCache");
  }
  
  public static final DataSourceCache getInstance()
  {
    return dataSourceCache;
  }
  
  public BbDataSource getDataSourceById(Id id)
  {
    // id must not be null, since toExternalString is called on it to build the key.
    return (BbDataSource)getCache().get(CACHE_NAME, ID_KEY_PREFIX + id.toExternalString());
  }
  
  public BbDataSource getDataSourceByBatchUid(String batchuid)
  {
    return (BbDataSource)getCache().get(CACHE_NAME, BATCH_UID_KEY_PREFIX + batchuid);
  }
  
  /**
   * The id and batch uid must both be set, because each is used to build one of the two keys.
   */
  public void putDataSourceInCache(BbDataSource datasource)
  {
    String cacheIdKey = ID_KEY_PREFIX + datasource.getId().toExternalString();
    String cacheBatchUidKey = BATCH_UID_KEY_PREFIX + datasource.getBatchUid();
    
    CacheEh cache = getCache();
    cache.put(CACHE_NAME, cacheIdKey, datasource);
    cache.put(CACHE_NAME, cacheBatchUidKey, datasource);
  }
  
  public void flushDataSourceById(Id id)
  {
    CacheEh cache = getCache();
    String cacheIdKey = ID_KEY_PREFIX + id.toExternalString();
    BbDataSource datasource = (BbDataSource)cache.get(CACHE_NAME, cacheIdKey);
    
    // If nothing is cached under the id key, nothing is flushed, including any entry under the
    // batch-uid key.
    if (datasource != null)
    {
      String cacheBatchUidKey = BATCH_UID_KEY_PREFIX + datasource.getBatchUid();
      
      cache.flush(CACHE_NAME, cacheIdKey);
      cache.flush(CACHE_NAME, cacheBatchUidKey);
    }
  }
  
  public void flushDataSourceByBatchUid(String batchUid)
  {
    CacheEh cache = getCache();
    String cacheBatchUidKey = BATCH_UID_KEY_PREFIX + batchUid;
    BbDataSource datasource = (BbDataSource)cache.get(CACHE_NAME, cacheBatchUidKey);
    
    // As with the id flush, a miss on the batch-uid key leaves any id-keyed entry in place.
    if (datasource != null)
    {
      String cacheIdKey = ID_KEY_PREFIX + datasource.getId().toExternalString();
      
      cache.flush(CACHE_NAME, cacheIdKey);
      cache.flush(CACHE_NAME, cacheBatchUidKey);
    }
  }
  
  public void flushAllDataSources()
  {
    // Clears the whole region, both id and batch-uid entries.
    getCache().flushAll(CACHE_NAME);
  }
}
