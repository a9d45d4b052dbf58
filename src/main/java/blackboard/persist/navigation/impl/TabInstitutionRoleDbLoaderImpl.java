/*
 * Loads tab-to-institution-role rows by their own id or by tab id, building queries on
 * TabInstitutionRoleDbMap. Each result is stored in CoreCache under a key made of the loader name,
 * the method name and the argument, and a hit is returned without a query. refreshCache drops
 * every entry tagged with this loader name.
 */
package blackboard.persist.navigation.impl;

import blackboard.base.BbList;
import blackboard.data.navigation.TabInstitutionRole;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.TabInstitutionRoleDbLoader;

import java.sql.Connection;

@Deprecated
public class TabInstitutionRoleDbLoaderImpl extends NewBaseDbLoader<TabInstitutionRole> implements TabInstitutionRoleDbLoader
{
  public final TabInstitutionRole loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // A null connection is passed, which leaves obtaining a connection to the base loader.
    return loadById(id, null);
  }

  public final TabInstitutionRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    CacheKey ck = new CacheKey("TabInstitutionRoleDbLoader", "loadById");
    ck.addParameter(id);
    CoreCache cache = CoreCache.getInstance();

    TabInstitutionRole value = (TabInstitutionRole)cache.getValue(ck);
    // A null from the cache counts as a miss, so the database is queried.
    if (value != null)
    {
      return value;
    }
    SimpleSelectQuery query = new SimpleSelectQuery(TabInstitutionRoleDbMap.MAP);
    query.addWhere("id", id);

    value = super.loadObject(query, con);
    // Whatever loadObject returned is cached under the id, so later calls with the same id skip
    // the query.
    cache.addEntry(ck, value);

    return value;
  }

  public BbList<TabInstitutionRole> loadByTabId(Id tabId) throws KeyNotFoundException, PersistenceException {
    return loadByTabId(tabId, null);
  }

  public BbList<TabInstitutionRole> loadByTabId(Id tabId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    CacheKey ck = new CacheKey("TabInstitutionRoleDbLoader", "loadByTabId");
    ck.addParameter(tabId);
    CoreCache cache = CoreCache.getInstance();

    BbList<TabInstitutionRole> value = (BbList<TabInstitutionRole>)cache.getValue(ck);
    if (value != null)
    {
      return value;
    }
    SimpleSelectQuery query = new SimpleSelectQuery(TabInstitutionRoleDbMap.MAP);
    // "TabId" must match the property name registered in TabInstitutionRoleDbMap.
    query.addWhere("TabId", tabId);

    value = super.loadList(query, con);
    // Each tab id gets its own cache entry, separate from the loadById entries.
    cache.addEntry(ck, value);

    return value;
  }

  public void refreshCache() {
    // The filter matches the first part of each CacheKey, so entries from both loadById and
    // loadByTabId are cleared.
    FilterCacheByLoader filter = new FilterCacheByLoader("TabInstitutionRoleDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  public String getCacheFileName() {
    return "tab_institution_role.db";
  }
}
