package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Tab;
import blackboard.db.DbUtil;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.navigation.TabDbLoader;
import blackboard.portal.data.PortalEntitlement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

@Deprecated
public class TabDbLoaderImpl extends NewBaseDbLoader<Tab> implements TabDbLoader
{

  public Tab loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public Tab loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // set up the cache
    CacheKey ck = new CacheKey("TabDbLoader", "loadById");
    ck.addParameter(id);
    CoreCache cache = CoreCache.getInstance();
    // A null from the cache counts as a miss, so a cached null never short-circuits the query
    // below.
    Tab value = (Tab)cache.getValue(ck);
    // if we have seen this call before, return the cached value
    if (value != null)
    {
      return value;
    }
    // build a query to load by id
    SimpleSelectQuery query = new SimpleSelectQuery(TabDbMap.MAP);
    query.addWhere("id", id);
    // load the object from the database
    value = super.loadObject(query, con);

    // populate the cache
    cache.addEntry(ck, value);

    return value;
  }

  public Tab loadByNavigationItem(String handle) throws KeyNotFoundException, PersistenceException
  {
    return loadByNavigationItem(handle, null);
  }
  
  public Tab loadByNavigationItem(String handle, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // set up the cache
    CacheKey ck = new CacheKey("TabDbLoader", "loadByNavigationItem");
    ck.addParameter(handle);
    CoreCache cache = CoreCache.getInstance();
    Tab value = (Tab)cache.getValue(ck);
    // if we have seen this call before, return the cached value
    if (value != null)
    {
      return value;
    }
    // build a query to load by nav item handle
    SimpleSelectQuery query = new SimpleSelectQuery(TabDbMap.MAP);
    query.addWhere("NavigationItemHandle", handle);
    // load the object from the database
    value = super.loadObject(query, con);

    // populate the cache
    cache.addEntry(ck, value);
    
    return value;
  }
  
  public List<Tab> loadAll() throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }
  
  public List<Tab> loadAll(Connection con) throws KeyNotFoundException, PersistenceException
  {
    // set up the cache
    CacheKey ck = new CacheKey("TabDbLoader", "loadAll");
    CoreCache cache = CoreCache.getInstance();
    // The cached list is returned as is, so callers share one instance with the cache and with
    // each other.
    List<Tab> value = (List<Tab>)cache.getValue(ck);
    // if we have seen this call before, return the cached value
    if (value != null)
    {
      return value;
    }
    // build the query
    SimpleSelectQuery query = new SimpleSelectQuery(TabDbMap.MAP);
    // The list is ordered by Position, and the cache keeps that order until refreshCache clears
    // it.
    query.addOrderBy("Position");
    // load the tabs
    List<Tab> lst = super.loadList(query, con);
    
    // populate the cache
    cache.addEntry(ck, lst);
    // for each tab, store an empty loadById cache entry
    for (int i = 0; i < lst.size(); i++)
    {
      Tab tab = lst.get(i);
      CacheKey keyById = new CacheKey("TabDbLoader", "loadById");
      keyById.addParameter(tab.getId());
      // This stores a null value under each tab's loadById key rather than the tab itself, so a
      // later loadById still sees a null and goes to the database.
      cache.addEntry(keyById, null);
    }
    
    return lst;
  }
  
  public List<Tab> loadAllForUser(Id userId) throws KeyNotFoundException, PersistenceException
  {
    LoadForUserQuery query = new LoadForUserQuery(userId);
    // results are not cached
    return super.loadList(query, null);
  }
  
  public void refreshCache()
  {
    // This clears every entry whose key was built with the "TabDbLoader" name, covering loadById,
    // loadByNavigationItem and loadAll together.
    FilterCacheByLoader filter = new FilterCacheByLoader("TabDbLoader");
    CoreCache.getInstance().clear(filter);
  }
  
  public String getCacheFileName()
  {
    return "tab.db";
  }
  
  private static class LoadForUserQuery extends UnmarshallSelectQuery
  {
    Id _userId;
    
    LoadForUserQuery(Id userId)
    {
      _userId = userId;
    }
    
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "t" must match the alias used in the SQL text so that the unmarshaller reads the
      // right columns.
      return new DbBbObjectMapUnmarshaller(TabDbMap.MAP, "t");
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // The %s placeholder is filled with the mapped column list under alias "t"; parameter 1 is
      // the user id and parameter 2 is the entitlement uid.
      String sqlMsSql =
        "select %s from tab t " +
        " where t.pk1 in " +
        "( select dt.tab_pk1 from domain_tab_vw dt, user_domain_vw ud, system_roles_entitlement sre " +
        " where dt.domain_pk1 = ud.domain_pk1" +
        " and ud.user_pk1 = ? " +
        " and ud.system_role = sre.system_role" +
        " and sre.entitlement_uid = ? )" +
        " order by t.position";

      String sql = String.format(sqlMsSql, TabDbMap.MAP.getSelectColumnListSql("t"));
      
      PreparedStatement stmt = con.prepareStatement(sql);

      Bb5Util.setId(stmt, 1, _userId);
      // Only tabs in domains where one of the user's system roles carries the manage-tabs-view
      // entitlement are returned.
      DbUtil.setString(stmt, 2, PortalEntitlement.MANAGE_TABS_VIEW.getEntitlementUid());
          
      return stmt;
    }
  }
}
