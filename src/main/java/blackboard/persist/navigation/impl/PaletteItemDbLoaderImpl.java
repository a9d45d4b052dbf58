/*
 * Loads PaletteItem objects by id, palette family or internal handle, reading through the shared
 * CoreCache before querying the palette_item table described by PaletteItemDbMap. Each lookup
 * builds a CacheKey from the loader name "PaletteItemDbLoader", the method name and the argument.
 * It returns a cached value when one is present; otherwise it runs a SimpleSelectQuery and stores
 * the result under that key. refreshCache clears entries tagged with the same loader name, so the
 * name in the keys and in the filter must stay identical for a refresh to reach them.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.PaletteItem;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.PaletteItemDbLoader;

import java.sql.Connection;
import java.util.List;

public class PaletteItemDbLoaderImpl extends NewBaseDbLoader<PaletteItem> implements PaletteItemDbLoader
{
  @Override
  public PaletteItem loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Passing a null Connection leaves the choice of connection to loadObject.
    return loadById(id, null);
  }


  @Override
  public PaletteItem loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The method name in the key keeps a lookup by id apart from a family or handle lookup made
    // with an equal argument.
    CacheKey ck = new CacheKey("PaletteItemDbLoader", "loadById");
    ck.addParameter(id);

    CoreCache cache = CoreCache.getInstance();

    PaletteItem value = (PaletteItem) cache.getValue(ck);
    // A null from the cache is treated as a miss, so a load whose stored value is null is queried
    // again on every call.
    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(PaletteItemDbMap.MAP);
    // "id" is the property name from PaletteItemDbMap, which maps it to the pk1 column.
    query.addWhere("id", id);

    value = super.loadObject(query, con);
    cache.addEntry(ck, value);

    return value;
  }


  @Override
  public List<PaletteItem> loadByPaletteFamily(String family) throws KeyNotFoundException, PersistenceException
  {
    return loadByPaletteFamily(family, null);
  }


  @Override
  @SuppressWarnings("unchecked")
  public List<PaletteItem> loadByPaletteFamily(String family, Connection con) throws KeyNotFoundException, PersistenceException
  {
    CacheKey ck = new CacheKey("PaletteItemDbLoader", "loadByPaletteFamily");
    ck.addParameter(family);

    CoreCache cache = CoreCache.getInstance();

    List<PaletteItem> value = (List<PaletteItem>) cache.getValue(ck);
    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(PaletteItemDbMap.MAP);
    // PaletteFamily maps to palette_family; the list is sorted by the Position property, and that
    // sorted list is what gets cached for later calls.
    query.addWhere("PaletteFamily", family);
    query.addOrderBy("Position");
    
    value = super.loadList(query, con);
    cache.addEntry(ck, value);

    return value;
  }
  

  @Override
  public PaletteItem loadByInternalHandle(String internalHandle) throws KeyNotFoundException, PersistenceException
  {
    CacheKey ck = new CacheKey("PaletteItemDbLoader", "loadByInternalHandle");
    ck.addParameter(internalHandle);

    CoreCache cache = CoreCache.getInstance();

    PaletteItem value = (PaletteItem) cache.getValue(ck);
    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(PaletteItemDbMap.MAP);
    // NavigationItemHandle is the property mapped to internal_handle; this lookup has no
    // Connection overload, so null is passed for the connection below.
    query.addWhere("NavigationItemHandle", internalHandle);
    query.addOrderBy("Position");
    
    value = super.loadObject(query, null);
    cache.addEntry(ck, value);

    return value;
  }


  @Override
  public void refreshCache()
  {
    // Removes only cache entries whose keys were built with the "PaletteItemDbLoader" name used
    // above; entries from other loaders stay.
    FilterCacheByLoader filter = new FilterCacheByLoader("PaletteItemDbLoader");
    CoreCache.getInstance().clear(filter);
  }


  @Override
  public String getCacheFileName()
  {
    return "palette_item.db";
  }
}
