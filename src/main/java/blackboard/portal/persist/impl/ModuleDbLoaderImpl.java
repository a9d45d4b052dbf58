/*
 * Loads portal modules from the database for the module loader interface, using mapped selects,
 * join queries, named external queries and hand-written SQL statements. Lookups by id, by ext ref
 * and heavy by id, and the installed, manageable and enabled lists, go through the shared
 * CoreCache under keys named "ModuleDbLoader". The three list loaders also seed the per-id
 * loadById entries, and refreshCache clears everything under that name at once. The heavy variants
 * attach each module's PortalExtraInfo, either through a join or through fillInTheRest, which
 * substitutes an empty record when none is stored. Addable-module searches pass each row through
 * ModuleRowTransformer, which pairs a module with its category and filters by search text.
 */
package blackboard.portal.persist.impl;

import blackboard.base.BbList;
import blackboard.data.role.PortalRole;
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
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleCategory;
import blackboard.portal.data.ModuleDisplayCriteria;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.PortalExtraInfoDbLoader;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends NewBaseDbLoader, whose loadObject and loadList execute the queries built in this class
 * and unmarshal the rows into Module objects.
 */
public class ModuleDbLoaderImpl extends NewBaseDbLoader<Module> implements ModuleDbLoader
{
  private static final String SQL_FILE = "portal/module";

  @Override
  public final Module loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    return loadById( id, null );
  }


  @Override
  public final Module loadById( Id id, Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    // The key is built from the loader name, the method name and the id. The list loaders build
    // the same shape of key, so the entries they seed are found here.
    CacheKey ck = new CacheKey( "ModuleDbLoader", "loadById" );
    ck.addParameter( id );
    CoreCache cache = CoreCache.getInstance();
    Module value = (Module) cache.getValue( ck );
    if( value != null )
      return value;

    // On a cache miss the module is selected by primary key and stored. Every later hit returns
    // that same Module instance to all callers.
    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    query.addWhere( "id", id );
    value = super.loadObject( query, con );
    cache.addEntry( ck, value );
    return value;
  }


  @Override
  public Module heavyLoadByIdAndPortalRoles( Id moduleId, List<PortalRole> roles )
      throws PersistenceException
  {
    return heavyLoadByIdAndPortalRoles( moduleId, roles, null );
  }


  @Override
  public Module heavyLoadByIdAndPortalRoles( Id moduleId, List<PortalRole> roles, Connection con ) throws PersistenceException
  {
    // Joins the role primary keys with commas. For example, two roles whose keys render as A and B
    // give "A,B". An empty role list gives an empty string.
    StringBuilder roleIds = new StringBuilder();
    for( int i = 0; i < roles.size(); i++ )
    {
      if( i > 0 )
        roleIds.append( "," );
      roleIds.append( IdWrapper.getPk1AsSqlString( roles.get( i ).getId() ) );
    }

    // The module id is bound as a value, while the role list is set as a variable because it is a
    // ready-made comma-separated list rather than a single parameter.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "portal/module/loadModuleByIdAndRoles" );
    query.addMap( ModuleDbMap.MAP );
    query.setValue( "module_pk1", moduleId );
    query.setVariable( "role_ids", roleIds );

    // The loaded module then gets its PortalExtraInfo from fillInTheRest, which costs one more
    // lookup. The result is not cached.
    return fillInTheRest( (Module) new QueryLoader().loadObject( this, query, con ), con );
  }


  @Override
  public Module heavyLoadByIdAndUser( Id moduleId, Id userId ) throws PersistenceException
  {
    return heavyLoadByIdAndUser( moduleId, userId, null );
  }


  @Override
  public Module heavyLoadByIdAndUser( Id moduleId, Id userId, Connection con )
      throws PersistenceException
  {
    // Same flow as the role-based variant, but the named query is filtered by a single user id
    // bound as a value.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "portal/module/loadModuleByIdAndUser" );
    query.addMap( ModuleDbMap.MAP );
    query.setValue( "module_pk1", moduleId );
    query.setValue( "users_pk1", userId );

    return fillInTheRest( (Module) new QueryLoader().loadObject( this, query, con ), con );
  }


  @Override
  public final Module loadByExtRef( String extRef ) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByExtRef( extRef, null );
  }


  @Override
  public final Module loadByExtRef( String extRef, Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    // Cached under its own key, separate from loadById, so one module can be held under both keys.
    CacheKey ck = new CacheKey( "ModuleDbLoader", "loadByExtRef" );
    ck.addParameter( extRef );
    CoreCache cache = CoreCache.getInstance();
    Module value = (Module) cache.getValue( ck );
    if( value != null )
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    query.addWhere( "ExtRef", extRef );
    value = super.loadObject( query, con );
    cache.addEntry( ck, value );
    return value;
  }


  @Override
  public final Module heavyLoadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    return heavyLoadById( id, null );
  }


  @Override
  public final Module heavyLoadById( Id id, Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    // The heavy key is distinct from the plain loadById key, because entries stored here also
    // carry display criteria and extra info.
    CacheKey ck = new CacheKey( "ModuleDbLoader", "heavyLoadById" );
    ck.addParameter( id );
    CoreCache cache = CoreCache.getInstance();
    Module value = (Module) cache.getValue( ck );
    if( value != null )
    {
      // On a hit, the extra info is reloaded on every call and set onto the cached instance. So
      // the display criteria come from the cache, but the extra info is fresh each time.
      try
      {
        value.setPortalExtraInfo( PortalExtraInfoDbLoader.Default.getInstance()
            .loadByCompositeId( value.getId(), null ) );
      }
      catch( KeyNotFoundException knfe )
      {
        // Fill in an empty extra info
        value.setPortalExtraInfo( PortalExtraInfoCache.getEmptyPortalExtraInfo( id ) );
      }
      return value;
    }

    // Configure map for querying
    DbObjectMap mdcMap = AnnotationMappingFactory.getMap( ModuleDisplayCriteria.class );
    // Rows arrive as a list in join order: the module at index 0, the display criteria at index 1
    // and the extra info at index 2.
    SimpleJoinQuery q = new SimpleJoinQuery( ModuleDbMap.MAP, "m" )
    {
      @Override
      protected Object transformRow( List<Object> objects )
      {
        Module m = (Module) objects.get( 0 );
        m.setModuleDisplayCriteria( (ModuleDisplayCriteria) objects.get( 1 ) );
        PortalExtraInfo pei = (PortalExtraInfo) objects.get( 2 );
        // Because the join is a left outer join, a module with no matching extra-info row yields
        // null here and receives an empty placeholder instead.
        if( pei == null )
          pei = PortalExtraInfoCache.getEmptyPortalExtraInfo( m.getId() );
        m.setPortalExtraInfo( pei );
        return m;
      }
    };
    // Both joins are left outer, so a module with no display criteria or extra info still produces
    // a row.
    q.addJoin( SimpleJoinQuery.JoinType.LeftOuter, mdcMap, "mdc", "moduleId", "id", true );
    SimpleJoinQuery.Join j = q.addJoin( SimpleJoinQuery.JoinType.LeftOuter,
        PortalExtraInfoDbMap.MAP, "pei", "ModuleId", "id", true );

    Criteria crit = q.getCriteria();
    CriterionBuilder b = crit.createBuilder( "m" );
    crit.add( b.equal( "id", id ) );

    // Only extra-info rows with no portal viewer and no folder name may join. These conditions are
    // attached to the extra-info join rather than to the module criteria.
    Criteria joinCrit = j.getCriteria();
    joinCrit.add( joinCrit.isNull( "PortalViewerId" ) );
    joinCrit.add( joinCrit.isNull( "FolderName" ) );

    value = super.loadObject( q, con );

    // Put in caches
    try
    {
      cache.addEntry( ck, value );
      // The extra info is also stored in its own cache, alongside the module entry.
      PortalExtraInfoCache.getInstance().put( value.getPortalExtraInfo() );
    }
    catch( Exception e )
    {
      throw new PersistenceException( "Error adding object to cache.", e );
    }

    return value;
  }


  @Override
  public final List<Module> loadHeavyByPluginId( Id pluginId, Connection con )
      throws KeyNotFoundException, PersistenceException
  {
    // Not cached. Every module with this plugin id then gets its extra info through fillInTheRest,
    // one lookup per module.
    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    query.addWhere( "PlugInId", pluginId );
    List<Module> list = super.loadList( query, con );
    return fillInTheRest( list );
  }


  @Override
  public final BbList<Module> loadAll() throws KeyNotFoundException, PersistenceException
  {
    return loadAll( null );
  }


  @Override
  public final BbList<Module> loadAll( Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    // The key has no parameters, so one list serves all callers, and they all share the same list
    // instance on a hit.
    CacheKey ck = new CacheKey( "ModuleDbLoader", "loadAll" );
    CoreCache cache = CoreCache.getInstance();
    BbList<Module> value = (BbList<Module>) cache.getValue( ck );
    if( value != null )
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    // Only installed modules are listed, sorted by SortPriority and then by Title.
    query.addWhere( "InstallAvailable", Boolean.TRUE );
    query.addOrderBy( "SortPriority", false );
    query.addOrderBy( "Title" );
    value = super.loadList( query, con );
    cache.addEntry( ck, value );

    // Cache results already in memory individually
    for( int i = 0; i < value.size(); i++ )
    {
      Module m = value.get( i );
      CacheKey keyById = new CacheKey( "ModuleDbLoader", "loadById" );
      keyById.addParameter( m.getId() );
      cache.addEntry( keyById, m );
    }

    return value;
  }


  @Override
  public List<Module> loadAllManageable() throws KeyNotFoundException, PersistenceException
  {
    return loadAllManageable( null );
  }


  @Override
  public List<Module> loadAllManageable( Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    CacheKey ck = new CacheKey( "ModuleDbLoader", "loadAllManageable" );
    CoreCache cache = CoreCache.getInstance();
    List<Module> value = (List<Module>) cache.getValue( ck );
    if( value != null )
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    query.addWhere( "InstallAvailable", Boolean.TRUE );
    // Same as loadAll, but also requires the manageable flag, and the result is cached under its
    // own key.
    query.addWhere( "ManageableInd", Boolean.TRUE );
    query.addOrderBy( "SortPriority", false );
    query.addOrderBy( "Title" );
    List<Module> lst = super.loadList( query, con );
    cache.addEntry( ck, lst );

    // Cache results already in memory individually
    for( int i = 0; i < lst.size(); i++ )
    {
      Module m = lst.get( i );
      CacheKey keyById = new CacheKey( "ModuleDbLoader", "loadById" );
      keyById.addParameter( m.getId() );
      cache.addEntry( keyById, m );
    }

    return lst;
  }

  /**
   * Loads the installed, manageable modules that belong to a domain the user is in, where the
   * user's system role holds the entitlement bound as the second parameter.
   */
  private static class LoadForUserQuery extends UnmarshallSelectQuery
  {
    /**
     * The user whose domains and system role decide which modules are listed.
     */
    final Id _userId;

    LoadForUserQuery( Id userId )
    {
      _userId = userId;
    }


    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller( ModuleDbMap.MAP, "m" );
    }


    @Override
    protected Statement prepareStatement( Connection con ) throws SQLException
    {
      // The %s placeholder receives the module column list. The subquery links the user to
      // domains, then to modules, and checks the role's entitlement.
      String sqlMsSql = "select %s from module m where " +
          "m.install_available = 'Y' and " +
          "m.manageable_ind = 'Y' " +
          " and " +
          "m.pk1 in ( " +
          "select dm.module_pk1 from domain_module_vw dm, user_domain_vw udv, system_roles_entitlement sre " +
          " where udv.user_pk1 = ? and udv.domain_pk1 = dm.domain_pk1 " +
          " and udv.system_role = sre.system_role and sre.entitlement_uid = ? " + // "system.portaloptions.managemodules.MODIFY"
          ")";
      String sql = String.format( sqlMsSql, ModuleDbMap.MAP.getSelectColumnListSql( "m" ) );
      PreparedStatement stmt = con.prepareStatement( sql );
      // Parameter 1 is the user id and parameter 2 is the entitlement string. Their order must
      // match the two ? marks in the SQL.
      Bb5Util.setId( stmt, 1, _userId );
      DbUtil.setString( stmt, 2, "system.portaloptions.managemodules.MODIFY" );
      return stmt;
    }
  }

  @Override
  public final List<Module> loadAllForUser( Id userId ) throws KeyNotFoundException,
      PersistenceException
  {
    // Not cached, and no connection is passed down.
    LoadForUserQuery query = new LoadForUserQuery( userId );
    return super.loadList( query, null );
  }


  @Override
  public final List<Module> heavyLoadAllForUser( Id userId ) throws KeyNotFoundException,
      PersistenceException
  {
    // Attaches extra info to each of the user's modules, one lookup per module.
    return fillInTheRest( loadAllForUser( userId ), null );
  }


  @Override
  public final List<Module> loadAllEnabled() throws KeyNotFoundException, PersistenceException
  {
    return loadAllEnabled( null );
  }


  @Override
  public final List<Module> loadAllWithDisplayCriteria() throws PersistenceException
  {
    return loadAllWithDisplayCriteria( null );
  }


  @Override
  public final List<Module> loadAllWithDisplayCriteria( Connection con ) throws PersistenceException
  {

// Configure map for querying
    DbObjectMap propertyMap = AnnotationMappingFactory.getMap( ModuleDisplayCriteria.class );

    // The display criteria sit at index 1 of each row. With the left outer join below, they may be
    // null for modules that have none.
    SimpleJoinQuery q = new SimpleJoinQuery( ModuleDbMap.MAP, "m" )
    {
      @Override
      protected Object transformRow( List<Object> objects )
      {
        Module m = (Module) objects.get( 0 );
        m.setModuleDisplayCriteria( (ModuleDisplayCriteria) objects.get( 1 ) );
        return m;

      }
    };

    Criteria crit = q.getCriteria();
    CriterionBuilder b = crit.createBuilder( "m" );
    crit.add( b.equal( "InstallAvailable", Boolean.TRUE ) );



    q.addJoin( SimpleJoinQuery.JoinType.LeftOuter, propertyMap, "mdc", "moduleId", "id", true );
    OrderBy ob = q.getOrderBy();
    // Both SortPriority and Title are ordered descending here. The result is not cached.
    ob.add( ob.createBuilder( "m" ).descending( "SortPriority" ) );
    ob.add( ob.createBuilder( "m" ).descending( "Title" ) );
    return super.loadList( q, con );
  }


  @Override
  public final List<Module> loadAllEnabled( Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    CacheKey ck = new CacheKey( "ModuleDbLoader", "loadAllEnabled" );
    CoreCache cache = CoreCache.getInstance();
    List<Module> value = (List<Module>) cache.getValue( ck );
    if( value != null )
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    // Same as loadAll, but also requires EnabledInd, and the result is cached under its own key
    // with per-id seeding.
    query.addWhere( "InstallAvailable", Boolean.TRUE );
    query.addWhere( "EnabledInd", Boolean.TRUE );
    query.addOrderBy( "SortPriority", false );
    query.addOrderBy( "Title" );
    List<Module> lst = super.loadList( query, con );
    cache.addEntry( ck, lst );

    // Cache results already in memory individually
    for( int i = 0; i < lst.size(); i++ )
    {
      Module m = lst.get( i );
      CacheKey keyById = new CacheKey( "ModuleDbLoader", "loadById" );
      keyById.addParameter( m.getId() );
      cache.addEntry( keyById, m );
    }

    return lst;
  }

  @Override
  public List<CategorizedModuleBean> loadAllAddableForUser( Id userId, String searchKeyWord ) throws KeyNotFoundException, PersistenceException
  {
    return loadAllAddableForUser( userId, searchKeyWord, null );
  }

  @Override
  public List<CategorizedModuleBean> loadAllAddableForUserByCategory( Id userId, Id categoryId, String searchKeyWord ) throws PersistenceException
  {
    return loadAllAddableForUserByCategory( userId, categoryId, searchKeyWord, null );
  }

/**
 * Actual db execution of the query string.
 *
 * @param userId        user id
 * @param searchKeyWord search text
 * @param con           database connection
 * @return list of modules the user can add, with their categories
 */
@Override
public List<CategorizedModuleBean> loadAllAddableForUser( Id userId, String searchKeyWord, Connection con ) throws KeyNotFoundException, PersistenceException
{
  // Adding both the module and the category map makes each row yield a Module and a
  // ModuleCategory. The transformer then combines them into one bean.
  ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "portal/module/loadAllAddableForUser" );
  query.addMap( ModuleDbMap.MAP );
  query.addMap( ModuleCategoryDAO.get().getMap() );
  query.setValue( "users_pk1", userId );
  query.setRowTransformer( new ModuleRowTransformer( searchKeyWord ) );
  // The query must be run before getResults collects the transformed rows.
  query.run();

  return new QueryLoader<CategorizedModuleBean>().getResults( query );
}

  @Override
  public List<CategorizedModuleBean> loadAllAddableForUserByCategory( Id userId, Id categoryId, String searchKeyWord, Connection con ) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "portal/module/loadAllAddableForUser" );
    query.addMap( ModuleDbMap.MAP );
    query.addMap( ModuleCategoryDAO.get().getMap() );
    query.setValue( "users_pk1", userId );
    // The category variant reuses the same named query, turning on isCategorySearch and binding
    // the category id.
    query.setVariable( "isCategorySearch", true );
    query.setValue( "category_pk1", categoryId );
    query.setRowTransformer( new ModuleRowTransformer( searchKeyWord ) );
    query.run();

    return new QueryLoader<CategorizedModuleBean>().getResults( query );
  }

  /**
   * Builds one CategorizedModuleBean per result row. When a search key is given, it returns null
   * for a module whose title and description both lack the key.
   */
  static class ModuleRowTransformer implements RowTransformer
  {
    /**
     * The search text. Matching is case-insensitive, and when the text is empty every row is kept.
     */
    private final String _searchKey;

    public ModuleRowTransformer( String searchKey )
    {
      _searchKey = searchKey;
    }

    @Override
    public Object transformRow( List<Object> objects )
    {
      CategorizedModuleBean categorizedModuleBean = new CategorizedModuleBean();
      // Objects are matched by type, so the transformer does not depend on the order of the maps
      // in the row.
      for( Object o : objects )
      {
        if( o instanceof Module )
        {
          Module m = (Module) o;
          // Drop rows whose title and description both lack the search text
          if( StringUtil.notEmpty( _searchKey ) )
          {
            // Both sides are lowercased. For example, the key "News" matches a module titled
            // "Campus news" and also one whose description mentions "newsletter".
            String searchKey = _searchKey.toLowerCase();
            if( !m.getDescriptionFormatted().getText().toLowerCase().contains( searchKey )
                && !m.getTitle().toLowerCase().contains( searchKey ) )
            {
              return null;
            }
          }
          categorizedModuleBean.setModule( (Module) o );
        }
        else if( o instanceof ModuleCategory )
        {
          // The category is recorded even when the module is filtered out later in the loop. In
          // that case the method still returns null.
          categorizedModuleBean.setModuleCategory( (ModuleCategory) o );
        }
      }
      return categorizedModuleBean;
    }
  }

  @Override
  public final List<CategorizedModuleBean> loadAllUserAddableByLayoutId( Id layoutId, String searchKeyWord ) throws KeyNotFoundException, PersistenceException
  {
    return loadAllUserAddableByLayoutId( layoutId, searchKeyWord, null );
  }

  @Override
  public final List<CategorizedModuleBean> loadAllUserAddableByLayoutAndCategory( Id layoutId, Id categoryId, String searchKeyWord ) throws PersistenceException
  {
    return loadAllUserAddableByLayoutAndCategory( layoutId, categoryId, searchKeyWord, null );
  }

  /**
   * Actual db execution of the query string.
   *
   * @param layoutId layout
   * @return list of modules users can add to the given layout
   */
  @Override
  public final List<CategorizedModuleBean> loadAllUserAddableByLayoutId( Id layoutId, String searchKeyWord, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    // Same flow as the user-based search, but modules are selected by the layout id instead of the
    // user.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "portal/module/loadAllUserAddableByLayoutId" );
    query.addMap( ModuleDbMap.MAP );
    query.addMap( ModuleCategoryDAO.get().getMap() );
    query.setValue( "layout_pk1", layoutId );
    query.setRowTransformer( new ModuleRowTransformer( searchKeyWord ) );
    query.run();

    return new QueryLoader<CategorizedModuleBean>().getResults( query );
  }

  @Override
  public final List<CategorizedModuleBean> loadAllUserAddableByLayoutAndCategory( Id layoutId, Id categoryId, String searchKeyWord, Connection con ) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "portal/module/loadAllUserAddableByLayoutId" );
    query.addMap( ModuleDbMap.MAP );
    query.addMap( ModuleCategoryDAO.get().getMap() );
    query.setValue( "layout_pk1", layoutId );
    // Turns on the category filter in the layout query and binds the category id.
    query.setVariable( "isCategorySearch", true );
    query.setValue( "category_pk1", categoryId );
    query.setRowTransformer( new ModuleRowTransformer( searchKeyWord ) );
    query.run();

    return new QueryLoader<CategorizedModuleBean>().getResults( query );
  }

  @Override
  public final List<Module> heavyLoadAll() throws KeyNotFoundException, PersistenceException
  {
    return heavyLoadAll( null );
  }


     @Override
    public final Map<String,Module> heavyLoadByListIds( List<Id> moduleIdList ) throws KeyNotFoundException, PersistenceException
    {
        return heavyLoadByListIds( moduleIdList, null );
    }

    @Override
    public final Map<String,Module> heavyLoadByListIds( List<Id> moduleIdList, Connection con ) throws KeyNotFoundException, PersistenceException
    {
    // A null or empty id list returns an empty map without running any query, which also keeps
    // LoadAllFromListIds from building a clause with no ids.
    Map<String,Module> moduleMap = new HashMap<String,Module>();

    if ( moduleIdList == null || moduleIdList.isEmpty() )
      return moduleMap;

    LoadAllFromListIds moduleQuery = new LoadAllFromListIds(moduleIdList);

    // One statement loads every module, with its extra info joined in as a nested mapping.
    List<Module> moduleList = super.loadList( moduleQuery, con );

    for( int y = 0; y < moduleList.size(); ++y )
    {
      Module module = moduleList.get( y );
      PortalExtraInfo pei = module.getPortalExtraInfo();
      // A module without an extra-info row gets the same kind of placeholder as in fillInTheRest:
      // the module id with an unset viewer id.
      if( pei == null )
      {
        pei = new PortalExtraInfo();
        pei.setModuleId( module.getId() );
        pei.setPortalViewerId( Id.UNSET_ID );
        module.setPortalExtraInfo( pei );
      }

      // Keys are external id strings. When several rows carry the same module, only the first is
      // kept.
      if ( !moduleMap.containsKey(module.getId().toExternalString()) )
        moduleMap.put( module.getId().toExternalString(), module );
    }

    return moduleMap;
  }

  @Override
  public final List<Module> heavyLoadAll( Connection con ) throws KeyNotFoundException, PersistenceException
  {
    // Works on the cached list from loadAll. The cached Module instances therefore get their extra
    // info replaced, while a new list is returned.
    return fillInTheRest( loadAll( con ), con );
  }


  @Override
  public final List<Module> loadUnselectedByLayoutId( Id layoutId ) throws KeyNotFoundException,
      PersistenceException
  {
    return loadUnselectedByLayoutId( layoutId, null );
  }


  @Override
  public final List<Module> loadUnselectedByLayoutId( Id layoutId, Connection con )
      throws KeyNotFoundException, PersistenceException
  {
    // Not cached. The query lists modules offered to the layout through its module groups that are
    // not already on it.
    LoadUnselectedByLayoutIdQuery query = new LoadUnselectedByLayoutIdQuery( layoutId );
    return super.loadList( query, con );
  }


  @Override
  public final List<Module> loadDefaultUnselectedByLayoutId( Id layoutId )
      throws KeyNotFoundException, PersistenceException
  {
    return loadDefaultUnselectedByLayoutId( layoutId, null );
  }


  @Override
  public final List<Module> loadDefaultUnselectedByLayoutId( Id layoutId, Connection con )
      throws KeyNotFoundException, PersistenceException
  {

    // Not cached. Unlike the grouped variant, this query ignores module groups and
    // user_addable_ind.
    LoadDefaultUnselectedByLayoutIdQuery query = new LoadDefaultUnselectedByLayoutIdQuery(
        layoutId );
    return super.loadList( query, con );
  }


  @Override
  public List<Module> heavyLoadByModuleType( String mt ) throws KeyNotFoundException,
      PersistenceException
  {
    return heavyLoadByModuleType( mt, null );
  }


  @Override
  public List<Module> heavyLoadByModuleType( String mt, Connection con )
      throws KeyNotFoundException, PersistenceException
  {
    // Filters by module type ext ref, not cached, and attaches extra info to each match.
    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    query.addWhere( "ModuleTypeExtRef", mt );
    return fillInTheRest( super.loadList( query, con ) );
  }


  // Handy utility function for refreshing the cache of Module objects
  @Override
  public void refreshCache()
  {
    // Every key built in this class starts with "ModuleDbLoader", so this one filter removes all
    // of their cached lists and modules.
    FilterCacheByLoader filter = new FilterCacheByLoader( "ModuleDbLoader" );
    CoreCache.getInstance().clear( filter );
  }


  @Override
  public String getCacheFileName()
  {
    return "module.db";
  }


  private Module fillInTheRest( Module module, Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    // Fetches the module-level extra info by composite id, passing the connection through. When no
    // record exists, it builds a placeholder with the module id and an unset viewer id.
    PortalExtraInfo pei = null;
    try
    {
      pei = PortalExtraInfoDbLoader.Default.getInstance().loadByCompositeId( module.getId(), null,
          con );
    }
    catch( KeyNotFoundException e )
    {
      pei = new PortalExtraInfo();
      pei.setModuleId( module.getId() );
      pei.setPortalViewerId( Id.UNSET_ID );
    }
    module.setPortalExtraInfo( pei );
    return module;
  }


  private List<Module> fillInTheRest( List<Module> list ) throws KeyNotFoundException,
      PersistenceException
  {
    return fillInTheRest( list, null );
  }


  private List<Module> fillInTheRest( List<Module> list, Connection con )
      throws KeyNotFoundException, PersistenceException
  {
    // Returns a new list holding the same Module instances, each of them changed in place.
    List<Module> newList = new ArrayList<Module>();
    Iterator<Module> iter = list.iterator();
    while( iter.hasNext() )
    {
      newList.add( fillInTheRest( iter.next(), con ) );
    }
    return newList;
  }

  /**
   * Lists enabled, installed, user-addable modules reachable from the layout through its module
   * groups, excluding modules already placed on the layout.
   */
  private static class LoadUnselectedByLayoutIdQuery extends UnmarshallSelectQuery
  {
    final Id _layoutId;


    public LoadUnselectedByLayoutIdQuery( Id layoutId )
    {
      _layoutId = layoutId;
    }


    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller( ModuleDbMap.MAP, "m" );
    }


    @Override
    protected Statement prepareStatement( Connection con ) throws KeyNotFoundException, SQLException
    {
      String strSql = " SELECT " + ModuleDbMap.MAP.getSelectColumnListSql( "m" ) + "  FROM " +
          "module_module_group mmg, " + "    layout_module_group lmg, module m " +
          " WHERE m.pk1 = mmg.module_pk1 AND " + "    mmg.module_group_pk1 = lmg.module_group_pk1 AND " +
          "    lmg.layout_pk1 = ? AND m.enabled_ind='Y' AND m.install_available='Y' AND m.user_addable_ind='Y' AND " +
          "    module_pk1 NOT IN " + "        (SELECT module_pk1 " +
          "      FROM module_layout where layout_pk1=?) " + " ORDER BY m.sort_priority DESC, m.title ASC ";
      // Checks that the layout id is set before any statement is prepared.
      _layoutId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement( strSql );
      // The layout id fills both ? marks: once for the group join and once for the exclusion
      // subquery.
      Bb5Util.setId( stmt, 1, _layoutId );
      Bb5Util.setId( stmt, 2, _layoutId );
      return stmt;
    }
  }


  /**
   * Loads many modules by id in one statement, left-joining their extra info. It expects a
   * non-empty list, which heavyLoadByListIds guarantees.
   */
  private static class LoadAllFromListIds extends UnmarshallSelectQuery
  {
    final List<Id> _moduleIdList;


    LoadAllFromListIds( List<Id> moduleIdList )
    {
      _moduleIdList = moduleIdList;
    }


    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The nested mapping reads the pei-aliased columns into each module's PortalExtraInfo
      // property.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller( ModuleDbMap.MAP, "m" );
      um.addNestedMapping( "PortalExtraInfo", PortalExtraInfoDbMap.MAP, "pei" );
      return um;
    }


    @Override
    protected Statement prepareStatement( Connection con ) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append( "SELECT " );
      //select all the columns.  We're gonna need them.
      sql.append( ModuleDbMap.MAP.getSelectColumnListSql( "m" ) ).append( "," );
      sql.append( PortalExtraInfoDbMap.MAP.getSelectColumnListSql( "pei" ) );
      sql.append( " from " ).append( ModuleDbMap.MAP.getTableName( "m" ) );
      sql.append( " left join " );
      sql.append( PortalExtraInfoDbMap.MAP.getTableName( "pei" ) );
      sql.append( " on " );
      sql.append( " m.pk1 = pei.module_pk1 " );
      sql.append( " where  m.pk1 in " );
      // Split the id list into IN groups of 500 placeholders each
      int x = 0;
      List<Id> moduleIds = new ArrayList<Id>( _moduleIdList.size() );

      for( int y = 0; y < _moduleIdList.size(); ++y )
      {
        Id id = _moduleIdList.get( y );
        if( x == 0 ) sql.append( "(" );
        moduleIds.add( id );
        if( y == _moduleIdList.size() - 1 )
        {
          sql.append( "?)" );
        }
        else if( x < 499 )
        {
          sql.append( "?," );
          x++;
        }
        else if( x == 499 )
        {
          sql.append( "?) or m.pk1 in" );
          x = 0;
        }
      }

      PreparedStatement stmt = con.prepareStatement( sql.toString() );

      // Ids are bound in list order starting at 1, matching the order in which the placeholders
      // were written.
      int index = 1;
      for( Id id : moduleIds )
      {
        Bb5Util.setId( stmt, index++, id );
      }

      return stmt;
    }
  }


  /**
   * Lists every enabled, installed module not yet on the layout, with no module-group or
   * user-addable check.
   */
  private static class LoadDefaultUnselectedByLayoutIdQuery extends UnmarshallSelectQuery
  {
    final Id _layoutId;


    public LoadDefaultUnselectedByLayoutIdQuery( Id layoutId )
    {
      _layoutId = layoutId;
    }


    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller( ModuleDbMap.MAP, "m" );
    }


    @Override
    protected Statement prepareStatement( Connection con ) throws KeyNotFoundException, SQLException
    {
      String strSql = " SELECT " +
          ModuleDbMap.MAP.getSelectColumnListSql( "m" ) +
          "  FROM " +
          "module m " +
          " WHERE m.enabled_ind='Y' " +
          " AND m.install_available='Y' AND " +
          "    m.pk1 NOT IN " +
          "        (SELECT module_pk1 " +
          "      FROM module_layout where layout_pk1=?) " +
          " ORDER BY m.sort_priority DESC, m.title ASC ";
      // Checks that the layout id is set before preparing. The id is then bound once, for the
      // exclusion subquery.
      _layoutId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement( strSql );
      Bb5Util.setId( stmt, 1, _layoutId );
      return stmt;
    }
  }
}
