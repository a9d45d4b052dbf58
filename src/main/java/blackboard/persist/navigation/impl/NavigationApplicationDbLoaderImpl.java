/*
 * Loads NavigationApplication records through NavigationApplicationDbMap, either with plain select
 * queries or with joins to navigation items, plug-ins or proxy tools. Each overload without a
 * Connection passes null to its Connection overload. Only loadById, loadByApplication and loadAll
 * use CoreCache, under keys named after "NavigationApplicationDbLoader" and the method. loadAll
 * also seeds the per-id and per-application keys, so later single lookups can be served from the
 * cache. The other list methods query the database on every call. Cached values remain until
 * refreshCache drops every entry under that loader name and also clears the node affiliate cache.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.platform.institutionalhierarchy.service.impl.ContextualizedNodeAffiliateCache;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.impl.PlugInDbMap;
import blackboard.platform.proxytool.dao.ProxyToolDAO;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class NavigationApplicationDbLoaderImpl extends NewBaseDbLoader<NavigationApplication> implements NavigationApplicationDbLoader
{

  @Override
  public NavigationApplication loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Passes a null connection; the other overloads without a Connection follow the same pattern.
    return loadById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public NavigationApplication loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The key is the loader name, the method name and the id. loadAll builds this same key shape
    // when it seeds entries, so changing one without the other stops that seeding from matching.
    CacheKey ck = new CacheKey("NavigationApplicationDbLoader", "loadById");
    ck.addParameter(id);
    CoreCache cache = CoreCache.getInstance();
    NavigationApplication value = (NavigationApplication) cache.getValue(ck);
    // A null from the cache counts as a miss, so a cached entry can only be a non-null
    // application.
    if (value != null) {
      return value;
    }
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    query.addWhere("id", id);
    // If loadObject throws, for example KeyNotFoundException, the exception propagates before
    // addEntry, so a failed lookup is never cached.
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);
    return value;
  }

  @Override
  public List<NavigationApplication> loadByPluginId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByPluginId(id, null);
  }

  @Override
  public List<NavigationApplication> loadByPluginId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Unlike the single-object loaders this is never cached; it matches the plugins_pk1 column, so
    // a null id finds no plug-in rows.
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    query.addWhere("PlugInId", id);
    return super.loadList(query, con);
  }

  @Override
  public NavigationApplication loadByApplication(String application) throws KeyNotFoundException, PersistenceException
  {
    return loadByApplication(application, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#loadByApplication(java.lang.String, java.sql.Connection)
   */
  @Override
  public NavigationApplication loadByApplication(String application, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The key uses the application string as its parameter, the same shape loadAll seeds in its
    // loop.
    CacheKey ck = new CacheKey("NavigationApplicationDbLoader", "loadByApplication");
    ck.addParameter(application);
    CoreCache cache = CoreCache.getInstance();
    NavigationApplication value = (NavigationApplication) cache.getValue(ck);
    if (value != null) {
      return value;
    }
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    query.addWhere("Application", application);
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);
    return value;
  }

  @Override
  public List<NavigationApplication> loadAll() throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#loadAll(java.sql.Connection)
   */
  @Override
  public List<NavigationApplication> loadAll(Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The loaded list is sorted by label; each entry is also cached by id and by application.
    CacheKey ck = new CacheKey("NavigationApplicationDbLoader", "loadAll");
    CoreCache cache = CoreCache.getInstance();
    // The whole list is cached under one key with no parameters, so every caller gets the full
    // table ordered by label.
    List<NavigationApplication> value = (List<NavigationApplication>) cache.getValue(ck);
    if (value != null) {
      return value;
    }
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    query.addOrderBy("Label");
    List<NavigationApplication> lst = super.loadList(query, con);
    // The list is stored before the loop runs. With two applications, the cache ends up holding
    // five entries: the list, two id keys and two application keys.
    cache.addEntry(ck, lst);
    for (int i = 0; i < lst.size(); i++) {
      NavigationApplication na = lst.get(i);
      CacheKey keyById = new CacheKey("NavigationApplicationDbLoader", "loadById");
      keyById.addParameter(na.getId());
      cache.addEntry(keyById, na);
      CacheKey keyByApplication = new CacheKey("NavigationApplicationDbLoader", "loadByApplication");
      keyByApplication.addParameter(na.getApplication());
      cache.addEntry(keyByApplication, na);
    }
    return lst;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#loadForDefaultCourseMenu(blackboard.persist.navigation.NavigationApplicationDbLoader.Type)
   */
  @Override
  public List<NavigationApplication> loadForDefaultCourseMenu(Type type) throws KeyNotFoundException, PersistenceException
  {
    return loadForDefaultCourseMenu(type, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#loadForDefaultCourseMenu(blackboard.persist.navigation.NavigationApplicationDbLoader.Type, java.sql.Connection)
   */
  @Override
  public List<NavigationApplication> loadForDefaultCourseMenu(Type type, Connection con) throws KeyNotFoundException, PersistenceException
  {
    List<NavigationApplication> outlist = new ArrayList<NavigationApplication>();

    // Rows are aliased "ap". The inner join on Application keeps only applications that have at
    // least one navigation item whose component type is COURSE_ENTRY.
    SimpleJoinQuery query = new SimpleJoinQuery(NavigationApplicationDbMap.MAP, APPLICATION_ALIAS);
    SimpleJoinQuery.Join join = query.addJoin(SimpleJoinQuery.JoinType.Inner, NavigationItemDbMap.MAP, "nav_item", "Application", "Application", false);
    join.getCriteria().add(join.getCriteria().equal("ComponentType", NavigationItem.ComponentType.COURSE_ENTRY));

    Criteria c = query.getCriteria();

    // type must not be null because equals is called on it. A type matching none of the three
    // branches, such as GROUP, adds no tool flag, so only the join and the content exclusion
    // apply.
    if (type.equals(Type.COURSE)) {
      c.add(c.equal("IsCrsTool", Boolean.valueOf(true)));
    }
    else if (type.equals(Type.ORG)) {
      c.add(c.equal("IsOrgTool", Boolean.valueOf(true)));
    }
    else if (type.equals(Type.SYSTEM)) {
      c.add(c.equal("IsSysTool", Boolean.valueOf(true)));
    }
    // exclude the content tool from the course menu
    c.add(c.notEqual("Application", "content"));
    QueryLoader<NavigationApplication> api = new QueryLoader<NavigationApplication>();
    // Each result row is a list whose first element is the application, which the loop below
    // collects.
    List<List<?>> queryResult = api.loadList(this, query, con);

    for (List<?> l : queryResult) {
      outlist.add((NavigationApplication) l.get(0));
    }

    return outlist;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#loadByFilter(blackboard.persist.navigation.NavigationApplicationDbLoader.Filter)
   */
  @Override
  public List<NavigationApplication> loadByFilter(Filter filter) throws KeyNotFoundException, PersistenceException
  {
    return loadByFilter(filter, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#loadByFilter(blackboard.persist.navigation.NavigationApplicationDbLoader.Filter, java.sql.Connection)
   */
  @Override
  public List<NavigationApplication> loadByFilter(Filter filter, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // A null filter, or one that matches none of the branches, returns this empty list without any
    // query.
    List<NavigationApplication> outlist = new ArrayList<NavigationApplication>();
    if (filter != null) {
      if (filter.equals(Filter.PLUGIN)) {
        // The inner join drops applications that have no plug-in, and the status criterion then
        // removes those whose plug-in is INACTIVE.
        SimpleJoinQuery query = new SimpleJoinQuery(NavigationApplicationDbMap.MAP, NavigationApplicationDbLoaderImpl.APPLICATION_ALIAS);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, PlugInDbMap.MAP, NavigationApplicationDbLoaderImpl.PLUGIN_ALIAS, "id", "PlugInId", false);
        Criteria c = query.getCriteria();
        c.add(c.notEqual("Status", PlugIn.Status.INACTIVE));

        QueryLoader<NavigationApplication> api = new QueryLoader<NavigationApplication>();
        List<List<?>> queryResult = api.loadList(this, query, con);

        for (List l : queryResult) {
          outlist.add((NavigationApplication) l.get(0));
        }
      }
      else if (filter.equals(Filter.PROXYTOOL)) {
        SimpleJoinQuery query = new SimpleJoinQuery(NavigationApplicationDbMap.MAP, NavigationApplicationDbLoaderImpl.APPLICATION_ALIAS);
        // The join target comes from the proxy tool DAO's map and is matched on ProxyToolId. Rows
        // whose active_ind is "N" are excluded.
        query.addJoin(SimpleJoinQuery.JoinType.Inner, ProxyToolDAO.get().getMap(), 
            PROXYTOOL_ALIAS, "id", "ProxyToolId", false);
        Criteria c = query.getCriteria();
        c.add(c.notEqual("active_ind", "N"));
        
        QueryLoader<NavigationApplication> api = new QueryLoader<NavigationApplication>();
        List<List<?>> queryResult = api.loadList(this, query, con);

        for (List l : queryResult) {
          outlist.add((NavigationApplication) l.get(0));
        }
      }
      else if (filter.equals(Filter.BB)) {
        // BB means applications with neither a plug-in nor a proxy tool; the base loader's list
        // replaces the empty outlist.
        SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
        Criteria c = query.getCriteria();
        c.add(c.isNull("PlugInId"));
        c.add(c.isNull("ProxyToolId"));
        outlist = super.loadList(query, con);
      }

    }
    
    return outlist;
  }


  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#loadByTypeAndFilter(blackboard.persist.navigation.NavigationApplicationDbLoader.Type, blackboard.persist.navigation.NavigationApplicationDbLoader.Filter)
   */
  @Override
  public List<NavigationApplication> loadByTypeAndFilter(Type type, Filter filter) throws KeyNotFoundException, PersistenceException
  {
    return loadByTypeAndFilter(type, filter, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#loadByTypeAndFilter(blackboard.persist.navigation.NavigationApplicationDbLoader.Type, blackboard.persist.navigation.NavigationApplicationDbLoader.Filter, java.sql.Connection)
   */
  @Override
  public List<NavigationApplication> loadByTypeAndFilter(Type type, Filter filter, Connection con) throws KeyNotFoundException, PersistenceException
  {
    List<NavigationApplication> outlist = new ArrayList<NavigationApplication>();

    // A null type returns an empty list without querying. The filter is never consulted in that
    // case.
    if (type != null) {
      SimpleJoinQuery query = new SimpleJoinQuery(NavigationApplicationDbMap.MAP, NavigationApplicationDbLoaderImpl.APPLICATION_ALIAS);
      // The join query is built with no joins added, so only the tool flag and the filter below
      // restrict it.
      query.setSingleObject(true);

      Criteria coreCriteria = query.getCriteria();
      // Criteria come from a builder bound to the "ap" alias. GROUP is supported here, unlike in
      // loadForDefaultCourseMenu.
      CriterionBuilder criterionBuilder = coreCriteria.createBuilder(NavigationApplicationDbLoaderImpl.APPLICATION_ALIAS);

      if (type.equals(Type.COURSE)) {
        Criterion criterion = criterionBuilder.equal("IsCrsTool", Boolean.valueOf(true));
        coreCriteria.add(criterion);
      }
      else if (type.equals(Type.ORG)) {
        Criterion criterion = criterionBuilder.equal("IsOrgTool", Boolean.valueOf(true));
        coreCriteria.add(criterion);
      }
      else if (type.equals(Type.SYSTEM)) {
        Criterion criterion = criterionBuilder.equal("IsSysTool", Boolean.valueOf(true));
        coreCriteria.add(criterion);
      }
      else if (type.equals(Type.GROUP)) {
        Criterion criterion = criterionBuilder.equal("IsGrpTool", Boolean.valueOf(true));
        coreCriteria.add(criterion);
      }

      // Tracks whether a filter branch already ran the query, so exactly one query is sent. A null
      // or unmatched filter falls through to the type-only query below.
      boolean bQuerySent = false;
      if (filter != null) {
        Criteria c = query.getCriteria();
        if (filter.equals(Filter.BB)) {
          c.add(c.isNull("PlugInId"));
          c.add(c.isNull("ProxyToolId"));
          outlist = super.loadList(query, con);
          bQuerySent = true;
        }
        else if (filter.equals(Filter.PLUGIN)) {
          // Unlike loadByFilter, this PLUGIN case only needs a non-null PlugInId and does not
          // check the plug-in's status. PROXYTOOL likewise ignores active_ind.
          c.add(c.isNotNull("PlugInId"));
          outlist = super.loadList(query, con);
          bQuerySent = true;
        }
        else if (filter.equals(Filter.PROXYTOOL)) {
          c.add(c.isNotNull("ProxyToolId"));
          outlist = super.loadList(query, con);
          bQuerySent = true;
        }
      }

      if (!bQuerySent) {
        outlist = super.loadList(query, con);
      }
    }

    return outlist;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.navigation.NavigationApplicationDbLoader#refreshCache()
   */
  @Override
  public void refreshCache()
  {
    // Clears every CoreCache entry tagged with this loader name, which covers the loadById,
    // loadByApplication and loadAll keys together.
    FilterCacheByLoader filter = new FilterCacheByLoader("NavigationApplicationDbLoader");
    CoreCache.getInstance().clear(filter);
    // The node affiliate cache is cleared alongside the loader's own entries.
    ContextualizedNodeAffiliateCache.get().clear();
  }

  @Override
  public String getCacheFileName()
  {
    return "application.db";
  }

  /**
   * Alias of the application table, shared by the join queries and by the criterion builder in
   * loadByTypeAndFilter.
   */
  private static final String APPLICATION_ALIAS = "ap";
  private static final String PLUGIN_ALIAS = "plugin";
  private static final String PROXYTOOL_ALIAS = "proxy_tool";
}
