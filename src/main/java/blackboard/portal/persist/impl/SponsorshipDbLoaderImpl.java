package blackboard.portal.persist.impl;

import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.Sponsorship;
import blackboard.portal.persist.SponsorshipDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Database implementation for Sponsorship loading.
 * 
 * @see Sponsorship
 * @see SponsorshipDbPersisterImpl
 */

public class SponsorshipDbLoaderImpl
  extends NewBaseDbLoader<Sponsorship>
  implements SponsorshipDbLoader
{

  /* (non-Javadoc)
   * @see blackboard.portal.persist.SponsorshipDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public Sponsorship loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, (Connection) null);
  }
  
  
  /* (non-Javadoc)
   * @see blackboard.persist.impl.NewBaseDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public Sponsorship loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The key holds the method name plus argument, so each loader method has its own cache entries
    // under CACHE_NAME.
    CacheKey ck = new CacheKey(CACHE_NAME, "loadById");
    ck.addParameter(id);
    CoreCache cache = CoreCache.getInstance();
    Sponsorship value = (Sponsorship) cache.getValue(ck);

    if (null != value) 
    {
      return value;
    }
 

    // couldn't find it in the cache  - so look for it in the database
    //ensure the select uses the correct database map
    SimpleSelectQuery query = new SimpleSelectQuery(SponsorshipDbMap.MAP);
    query.addWhere("id", id);

    // loadObject throws KeyNotFoundException when nothing matches, so misses are never cached and
    // each one queries again.
    value = super.loadObject(query, con); //pick it up in the base class
    cache.addEntry(ck, value);
    return value;
  }

  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.SponsorshipDbLoader#loadByTabId(blackboard.persist.Id)
   */
  @Override
  public List<Sponsorship> loadByTabId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByTabId(id, (Connection) null);
  }
  
  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.SponsorshipDbLoader#loadByTabId(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public List<Sponsorship> loadByTabId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    CacheKey ck = new CacheKey(CACHE_NAME, "loadByTabId");
    ck.addParameter(id);
    CoreCache cache = CoreCache.getInstance();
    List<Sponsorship> value = (List<Sponsorship>) cache.getValue(ck);

    if (null != value) 
    {
      return (List) value;
    }
 
   
    // couldn't find it in the cache  - so look for it in the database
    //ensure the select uses the correct database map
    SimpleSelectQuery query = new SimpleSelectQuery(SponsorshipDbMap.MAP);
    query.addWhere("TabId", id);
    // Results come back sorted by Position, and that order is what gets cached.
    query.addOrderBy("Position");

    // An empty list is cached like any other result, so a tab with no sponsorships is not queried
    // again until refreshCache.
    value = super.loadList(query, con); //pick it up in the base class
    cache.addEntry(ck, value);
    return value;
  }

  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.SponsorshipDbLoader#loadByArea(java.lang.String)
   */
  @Override
  public List<Sponsorship> loadByArea(String area) throws KeyNotFoundException, PersistenceException
  {
    return loadByArea(area, (Connection) null);
  }
  
  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.SponsorshipDbLoader#loadByArea(java.lang.String, java.sql.Connection)
   */
  @Override
  public List<Sponsorship> loadByArea(String area, Connection con) throws KeyNotFoundException, PersistenceException
  {
    CacheKey ck = new CacheKey(CACHE_NAME, "loadByArea");
    ck.addParameter(area);
    CoreCache cache = CoreCache.getInstance();
    List<Sponsorship> value = (List<Sponsorship>) cache.getValue(ck);

    if (null != value) 
    {
      return (List) value;
    }
 
   
    // couldn't find it in the cache  - so look for it in the database
    //ensure the select uses the correct database map
    SimpleSelectQuery query = new SimpleSelectQuery(SponsorshipDbMap.MAP);
    query.addWhere("Area", area);
    query.addOrderBy("Position");

    value = super.loadList(query, con); //pick it up in the base class
    cache.addEntry(ck, value);
    return value;
  }

  
  @Override
  public void refreshCache()
  {
    // Clears every entry stored under CACHE_NAME, covering all three lookup methods at once.
    FilterCacheByLoader filter = new FilterCacheByLoader(CACHE_NAME);
    CoreCache.getInstance().clear(filter);
    
    return;
  }
  
  
  static final String CACHE_NAME = "SponsorshipDbLoader";
  static final String CACHE_FILE_NAME = "sponsorships.db";


	/**
	 * @return The name of the file (or a preloader class name)
	 * @see blackboard.persist.BbDatabaseLoader#getCacheFileName()
	 */
	@Override
	public String getCacheFileName()
	{
		return CACHE_FILE_NAME;
	}
  
}
