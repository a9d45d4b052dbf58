/*
 * Loads ModuleType records from the module_type table through ModuleTypeDbMap, and puts the shared
 * CoreCache in front of the lookups by ext ref, by id and for the whole list. Each overload
 * without a connection passes a null Connection to its two-argument form. loadAll caches the full
 * list and also seeds the per-object loadById and loadByExtRef keys, so later single lookups for
 * those objects skip the query. refreshCache clears by the loader name "ModuleTypeDbLoader", so
 * that string must stay the first CacheKey argument everywhere in this class.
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
import blackboard.portal.data.ModuleType;
import blackboard.portal.persist.ModuleTypeDbLoader;

import java.sql.Connection;
import java.util.List;

public class ModuleTypeDbLoaderImpl
    extends NewBaseDbLoader<ModuleType>
    implements ModuleTypeDbLoader
{
  /* (non-Javadoc)
   * @see blackboard.portal.persist.ModuleTypeDbLoader#loadByExtRef(java.lang.String)
   */
  public final ModuleType loadByExtRef(String extRef)
      throws KeyNotFoundException, PersistenceException
  { return loadByExtRef(extRef, (Connection) null); }


  /* (non-Javadoc)
   * @see blackboard.portal.persist.ModuleTypeDbLoader#loadByExtRef(java.lang.String, java.sql.Connection)
   */
  public final ModuleType loadByExtRef(String extRef, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // The key is made of the loader name, the method name and the ext ref; loadAll builds
    // identical keys when it seeds the cache, so these strings must stay in step.
    CacheKey ck = new CacheKey("ModuleTypeDbLoader", "loadByExtRef");
    ck.addParameter(extRef);
    
    CoreCache cache = CoreCache.getInstance();    
    ModuleType value = (ModuleType)cache.getValue(ck);
    // A non-null cached value is returned at once, so the database and the con argument are not
    // touched on a hit.
    if (value != null) return value;
    
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleTypeDbMap.MAP);
    query.addWhere("ExtRef", extRef);
    
    // The result is stored under the same key for the next call with this ext ref; if loadObject
    // throws, addEntry is never reached and nothing is cached.
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);
    
    return value;
  }
  
  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.ModuleTypeDbLoader#loadById(blackboard.persist.Id)
   */
  public final ModuleType loadById(Id id)
      throws KeyNotFoundException, PersistenceException
  { return loadById(id, (Connection) null); }

  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.ModuleTypeDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   */
  public final ModuleType loadById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Same key layout as loadByExtRef but with method name "loadById"; loadAll seeds entries under
    // this exact key form.
    CacheKey ck = new CacheKey("ModuleTypeDbLoader", "loadById");
    ck.addParameter(id);
    
    CoreCache cache = CoreCache.getInstance();    
    ModuleType value = (ModuleType)cache.getValue(ck);
    if (value != null) return value;
    
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleTypeDbMap.MAP);
    // "id" is the property that ModuleTypeDbMap maps to the pk1 column.
    query.addWhere("id", id);
    
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);
    
    return value;
  }
   
  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.ModuleTypeDbLoader#loadByPluginId(blackboard.persist.Id, java.sql.Connection)
   */
  public final List<ModuleType> loadByPluginId(Id pluginId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Unlike the other lookups, this one is neither cached nor given an overload without a
    // connection, so each call runs a query.
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleTypeDbMap.MAP);
    query.addWhere("PlugInId", pluginId);
    List<ModuleType> list = super.loadList(query, con);

    return list;
  }
    

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ModuleTypeDbLoader#loadAll()
   */
  public final List<ModuleType> loadAll()
      throws KeyNotFoundException, PersistenceException
  { return loadAll((Connection) null); }


  /* (non-Javadoc)
   * @see blackboard.portal.persist.ModuleTypeDbLoader#loadAll(java.sql.Connection)
   */
  public final List<ModuleType> loadAll(Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Caches the whole list, and also caches each loaded object under its
    // loadById and loadByExtRef keys.
    CacheKey ck = new CacheKey("ModuleTypeDbLoader", "loadAll");
    CoreCache cache = CoreCache.getInstance();
    // The list is cached under a key with no parameters, so one entry covers the whole table.
    List<ModuleType> value = (List<ModuleType>)cache.getValue(ck);
    if (value != null) return value;
    
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleTypeDbMap.MAP);
    // Sorting by Title fixes the order of both the returned list and the cached list.
    query.addOrderBy("Title");
    List<ModuleType> lst = super.loadList(query, con);
    
    // The list is cached before the per-object keys are seeded. For example, three rows produce
    // one list entry plus three id entries and three ext-ref entries, seven in all.
    cache.addEntry(ck, lst);
    
    // Also, add in the other 2 load by commands
    for (int i = 0; i < lst.size(); i++)
    {
      ModuleType mt = lst.get(i); 
      
      // loadById
      CacheKey keyById = new CacheKey("ModuleTypeDbLoader", "loadById");
      keyById.addParameter(mt.getId());
      cache.addEntry(keyById, mt);
      
      // loadByExtRef
      CacheKey keyByExtRef = new CacheKey("ModuleTypeDbLoader", "loadByExtRef");
      // This key must match the one loadByExtRef builds from its argument, or the seeded entry is
      // never hit.
      keyByExtRef.addParameter(mt.getExtRef());
      cache.addEntry(keyByExtRef, mt);      
    }
    
    return lst;
  }
  
  
  /* (non-Javadoc)
   * @see blackboard.persist.impl.NewBaseDbLoader#refreshCache()
   */
  @Override
  public void refreshCache()
  {
    // The filter matches the loader name used by every CacheKey in this class, so the list, id and
    // ext-ref entries are dropped together.
    FilterCacheByLoader filter = new FilterCacheByLoader("ModuleTypeDbLoader");    
    CoreCache.getInstance().clear(filter);
  }


  @Override
  public String getCacheFileName()
  {
    // A fixed name returned to the base loader.
    return "module_type.db";
  }
}
