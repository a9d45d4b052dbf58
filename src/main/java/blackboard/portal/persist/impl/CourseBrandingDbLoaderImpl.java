/*
 * Loads CourseBranding rows from the course_brands table through the shared CoreCache, singly by
 * id or all at once. Each lookup checks a CacheKey named "CourseBrandingDbLoader" plus the lookup
 * name, returns a non-null hit, and otherwise queries CourseBrandingDbMap.MAP and caches the
 * result. loadAll also files every row under its loadById key, and refreshCache drops all entries
 * carrying the loader name.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.CourseBranding;
import blackboard.portal.persist.CourseBrandingDbLoader;

import java.sql.Connection;
import java.util.List;

public class CourseBrandingDbLoaderImpl extends NewBaseDbLoader<CourseBranding>
    implements CourseBrandingDbLoader
{

  public final CourseBranding loadById(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    // Passes a null Connection to the two-argument form, which hands it on to NewBaseDbLoader.
    return loadById(id,null);
  }
  
  public final CourseBranding loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // check our cache first
    //
    CacheKey ck = new CacheKey("CourseBrandingDbLoader","loadById");
    ck.addParameter(id);

    CoreCache cache       = CoreCache.getInstance();
    CourseBranding value = (CourseBranding)cache.getValue(ck);
    // Only a non-null hit short-circuits; a miss runs the query.
    if( value != null )
      return value;

    // The methods are final, so subclasses cannot bypass this cache-then-query order.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseBrandingDbMap.MAP);

    query.addWhere("id",id);

    value = super.loadObject(query,con);
    cache.addEntry(ck,value);

    return value;
  }

  public final List<CourseBranding> loadAll()
    throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  public final List<CourseBranding> loadAll(Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // check our cache first
    //
    CacheKey ck = new CacheKey("CourseBrandingDbLoader","loadAll");

    CoreCache cache = CoreCache.getInstance();
    List<CourseBranding> value = (List<CourseBranding>)cache.getValue(ck);
    if( value != null )
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(CourseBrandingDbMap.MAP);

    // No ordering is added, so the list comes back in whatever order the query returns.
    List<CourseBranding> lst = super.loadList(query,con);

    cache.addEntry(ck,lst);

    for(int i = 0 ; i < lst.size() ; i++)
    {
        CourseBranding cb = lst.get(i);

        // grab the item by id and add it to our cache
        //
        CacheKey keyById = new CacheKey("CourseBrandingDbLoader","loadById");
        keyById.addParameter(cb.getId());
        // Uses the same loader and method names and getId as loadById, so a later loadById for any
        // loaded row is answered from cache.
        cache.addEntry(keyById,cb);

    }

    return lst;

  }
  public void refreshCache()
  {
    // Clears the list and every per-id entry, since all keys share this loader name.
    FilterCacheByLoader filter = new FilterCacheByLoader("CourseBrandingDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  public String getCacheFileName()
  {
    return "course_brands.db";
  }

}
