/*
 * Loads BbCourseCategory objects from gateway_categories through CourseCategoryDbMap, either with
 * SimpleSelectQuery or with the hand-written query classes at the end of the class. The lookups by
 * id, title and batch uid, and loadAll, first check CoreCache under keys built from
 * CourseCategoryDbLoader.TYPE, a method tag and the argument, and refreshCache drops the entries
 * of that type. The heavy variants load the categories first, then run a second query over
 * gateway_categories_roles joined to institution_roles and add each association's portal role to
 * its category. For lists, joinRoleList matches the roles to categories by id. The shorter
 * overloads delegate to a longer one with a null connection or a false heavy flag.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.category.CourseCategoryDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.LoadPathQuery;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.role.impl.PortalRoleDbMap;

import com.google.common.base.Optional;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads course categories from the db.
 */

public class CourseCategoryDbLoaderImpl extends NewBaseDbLoader<BbCourseCategory> implements CourseCategoryDbLoader
{

  /**
   * Constructor.
   */
  public CourseCategoryDbLoaderImpl()
  {
    super();
  }

  /**
   * Loads a category with the given id.
   * 
   * @param id
   *          the id of the category
   * @return the corresponding category object
   * @throws KeyNotFoundException
   *           must have a valid id
   * @throws PersistenceException
   *           an error occurred loading the data
   */
  @Override
  public BbCourseCategory loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /**
   * Loads a category with the given id.
   * 
   * @param id
   *          the id of the category
   * @param con
   *          optional connection to run under
   * @return the corresponding category object
   * @throws KeyNotFoundException
   *           must have a valid id
   * @throws PersistenceException
   *           an error occurred loading the data
   */
  @Override
  public BbCourseCategory loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The key combines the loader type, the method tag and the id, so a cache hit does not depend
    // on the connection passed in. refreshCache clears this entry along with the others of this
    // type.
    CacheKey ck = new CacheKey(CourseCategoryDbLoader.TYPE, "loadById");
    ck.addParameter(id);
    CoreCache cache = CoreCache.getInstance();
    BbCourseCategory value = (BbCourseCategory) cache.getValue(ck);
    if (value != null)
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryDbMap.MAP);
    query.addWhere("id", id);
    value = super.loadObject(query, con);

    // Stores whatever loadObject returned, so later calls with the same id skip the query until
    // the cache is cleared.
    cache.addEntry(ck, value);
    return value;
  }

  /**
   * Retrieves the course category associated to the given id. The boolean flag indicates if it is a heavy load, that is, if it also loads the role
   * associations.
   * 
   * @param id
   *          the Id of the category to be loaded
   * @param con
   *          the connection to run under
   * @param heavy
   *          whether this is a heavy load or not
   * @return the associated <code>BbCourseCategory</code>
   * @throws KeyNotFoundException
   *           id was not set, or value was not found
   * @throws PersistenceException
   *           error accessing the data source or creating the object
   */
  @Override
  public BbCourseCategory loadById(Id id, Connection con, boolean heavy) throws KeyNotFoundException, PersistenceException
  {
    // Unlike the two-argument overload, this one never reads or writes the cache, so every call
    // queries the database even when heavy is false.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryDbMap.MAP);
    query.addWhere("id", id);
    BbCourseCategory value = super.loadObject(query, con);

    if (heavy)
    {
      // Fetches the role associations of this one category in a second query. Each row carries a
      // nested portal role with only id, RoleID and RoleName filled, and each of those roles is
      // appended to the category's portal role collection.
      LoadRoleAssociations roleQuery = new LoadRoleAssociations(id);
      QueryLoader<CategoryRoleAssociation> loader = new QueryLoader<CategoryRoleAssociation>();
      List<CategoryRoleAssociation> roles = loader.loadList(this, roleQuery, null);
      for (CategoryRoleAssociation roleAssoc : roles)
        value.getPortalRoles().add(roleAssoc.getPortalRole());
    }

    return value;
  }

  @Override
  public BbCourseCategory loadByTitle(String title) throws KeyNotFoundException, PersistenceException
  {
    return loadByTitle(title, null);
  }

  public BbCourseCategory loadByTitle(String title, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Cached under its own method tag, so the same category loaded by id and by title occupies two
    // separate cache entries.
    CacheKey ck = new CacheKey(CourseCategoryDbLoader.TYPE, "loadByTitle");
    ck.addParameter(title);
    CoreCache cache = CoreCache.getInstance();
    BbCourseCategory value = (BbCourseCategory) cache.getValue(ck);
    if (value != null)
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryDbMap.MAP);
    // Title is the property name from CourseCategoryDbMap, which maps it to the title column.
    query.addWhere("Title", title);
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);
    return value;
  }

  /**
   * Bypasses the cache, like the heavy loadById.
   */
  public BbCourseCategory loadByTitle(String title, Connection con, boolean heavy) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryDbMap.MAP);
    query.addWhere("Title", title);
    BbCourseCategory value = super.loadObject(query, con);

    if (heavy)
    {
      // The role query needs the category id, which is known only after the title lookup, so it is
      // read from the loaded object.
      LoadRoleAssociations roleQuery = new LoadRoleAssociations(value.getId());
      QueryLoader<CategoryRoleAssociation> loader = new QueryLoader<CategoryRoleAssociation>();
      List<CategoryRoleAssociation> roles = loader.loadList(this, roleQuery, null);
      for (CategoryRoleAssociation roleAssoc : roles)
        value.getPortalRoles().add(roleAssoc.getPortalRole());
    }

    return value;
  }

  /**
   * Retrieves a cached category with corresponding batch uid.
   * 
   * @param batchUid
   *          the batch uid
   * @return corresponding category object
   * @throws KeyNotFoundException
   *           must have a valid batch uid
   * @throws PersistenceException
   *           an error occurred loading the data
   */
  @Override
  public BbCourseCategory loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUid(batchUid, null);
  }

  /**
   * Retrieves a cached category with corresponding batch uid.
   * 
   * @param batchUid
   *          the batch uid
   * @param conn
   *          database connection to use
   * @return corresponding category object
   * @throws KeyNotFoundException
   *           must have a valid batch uid
   * @throws PersistenceException
   *           an error occurred loading the data
   */
  public BbCourseCategory loadByBatchUid(String batchUid, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    // Same caching pattern as loadById, keyed by the batch uid under the loadByBatchUid tag.
    CacheKey ck = new CacheKey(CourseCategoryDbLoader.TYPE, "loadByBatchUid");
    ck.addParameter(batchUid);
    CoreCache cache = CoreCache.getInstance();
    BbCourseCategory value = (BbCourseCategory) cache.getValue(ck);
    if (value != null)
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryDbMap.MAP);
    query.addWhere("BatchUid", batchUid);
    value = super.loadObject(query, conn);

    cache.addEntry(ck, value);
    return value;
  }

  /**
   * Returns the list of all course categories, ordered by title.
   * 
   * @return the list <code>List<BbCourseCategory></code>
   * @throws PersistenceException
   *           error accessing the data source
   */
  @Override
  public List<BbCourseCategory> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  @Override
  public List<BbCourseCategory> loadAll(Connection con) throws PersistenceException
  {
    // The key has no parameters, so all callers share one cache entry for the full list.
    CacheKey ck = new CacheKey(CourseCategoryDbLoader.TYPE, "loadAll");
    CoreCache cache = CoreCache.getInstance();
    List<BbCourseCategory> value = (List<BbCourseCategory>) cache.getValue(ck);
    if (value != null)
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryDbMap.MAP);
    // Sorts by the Title property, which the map binds to the title column.
    query.addOrderBy("Title");
    return super.loadList(query, con);
  }

  @Override
  public List<BbCourseCategory> loadFrontPageDisplayCategories(Id userId) throws PersistenceException
  {
    return loadFrontPageDisplayCategories(userId, null);
  }

  @Override
  public List<BbCourseCategory> loadFrontPageDisplayCategories(Id userId, Connection con) throws PersistenceException
  {
    // All filtering, including which categories this user may see, happens in the SQL built by
    // FrontPageCategoriesSelectQuery.
    FrontPageCategoriesSelectQuery query = new FrontPageCategoriesSelectQuery(userId);
    return super.loadList(query, con);
  }

  /**
   * This method returns all root categories on the system. Root categories are denoted by having no parent (parent id is unset). The order of
   * categories in the list is not defined.
   * 
   * @return the list <code>List<BbCourseCategory></code> of root categories
   * @throws PersistenceException
   *           error accessing the data source
   */
  @Override
  public List<BbCourseCategory> loadRootCategories() throws PersistenceException
  {
    return loadRootCategories(false);
  }

  @Override
  public List<BbCourseCategory> loadRootCategories(boolean heavy) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryDbMap.MAP);
    // A null gatewaycat_pk1 marks a root. No ORDER BY is added, so rows come back in whatever
    // order the database returns them.
    query.addNullWhere("ParentId");
    List<BbCourseCategory> children = super.loadList(query, null);
    
    if(heavy) {
      // A null parent makes the association query select roots as well, so one query covers the
      // roles of every root, and joinRoleList attaches them by category id.
      LoadChildrenRoleAssociations assocQuery = new LoadChildrenRoleAssociations(null);
      joinRoleList(children, assocQuery);
    }
    
    return children;
  }

  /**
   * This method returns all of the child categories under a category. If <code>parentId</code> is <code>null</code>, then all root categories are
   * returned.
   * 
   * @param parentId
   *          the Id of the parent category
   * @return the list <code>List<BbCourseCategory></code> of children categories
   * @throws PersistenceException
   *           error accessing the data source
   */
  @Override
  public List<BbCourseCategory> loadChildren(Id parentId) throws PersistenceException
  {
    return loadChildren(parentId, false);
  }

  @Override
  public List<BbCourseCategory> loadChildren(Id parentId, boolean heavy) throws PersistenceException
  {
    List<BbCourseCategory> children;
    // A null id and Id.UNSET_ID both count as having no parent. For example,
    // loadChildren(Id.UNSET_ID, true) returns the roots, unsorted, through loadRootCategories and
    // then joins their roles with the query below.
    boolean hasParent = null != parentId && !Id.UNSET_ID.equals(parentId);
    if (hasParent)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(CourseCategoryDbMap.MAP);
      // Children of a real parent are ordered by title, unlike the roots returned by the other
      // branch.
      query.addWhere("ParentId", parentId);
      query.addOrderBy("Title");
      children = super.loadList(query, null);
    }
    else
    {
      // Calls the light overload, because the roles for the heavy case are added below; otherwise
      // they would be loaded twice.
      children = loadRootCategories();
    }
    
    if (heavy) {
      // A null or unset parent id both mean roots and are passed to the query as null.
      LoadChildrenRoleAssociations query = new LoadChildrenRoleAssociations(hasParent ? parentId : null);
      joinRoleList(children, query);
    }
    
    return children;
  }

  @Override
  public List<BbCourseCategory> loadAllowedChildren(Id parentId, Id userId) throws PersistenceException
  {
    return loadAllowedChildren(parentId, userId, null);
  }

  @Override
  public List<BbCourseCategory> loadAllowedChildren(Id parentId, Id userId, Connection con) throws PersistenceException
  {
    // The query's map is restricted to id and Title, so only those two properties are read from
    // each row.
    LoadAllowedChildrenQuery query = new LoadAllowedChildrenQuery(parentId, userId);
    return super.loadList(query, null);
  }

  @Override
  public List<BbCourseCategory> loadPath(Id targetId) throws PersistenceException
  {
    return loadPath(targetId, null);
  }

  @Override
  public List<BbCourseCategory> loadPath(Id targetId, Connection con) throws PersistenceException
  {
    return loadPath(targetId, con, false);
  }

  @Override
  public List<BbCourseCategory> loadPath(Id targetId, Connection con, boolean bHeavy) throws PersistenceException
  {
    LoadPathQuery query = new LoadPathQuery(CourseCategoryDbMap.MAP, "gc", targetId);
    List<BbCourseCategory> list = super.loadList(query, null);
    
    if (bHeavy) {
      // Loads the roles of every category on the path in one query that binds each category id
      // into an IN list.
      LoadRoleAssociationsForList roleQuery = new LoadRoleAssociationsForList(list);
      joinRoleList(list, roleQuery);
    }
    
    return list;
  }

  @Override
  public void refreshCache()
  {
    // The filter is built on CourseCategoryDbLoader.TYPE, the type every cache key in this class
    // is created with, so clearing it removes the id, title, batch uid and loadAll entries alike.
    FilterCacheByLoader filter = new FilterCacheByLoader(CourseCategoryDbLoader.TYPE);
    CoreCache.getInstance().clear(filter);
  }

  @Override
  public String getCacheFileName()
  {
    return "gateway_categories.db";
  }

  /**
   * Attaches role associations to categories already in memory. The list is indexed by id, and
   * each association's portal role is added to the category whose id matches its categoryId. For
   * example, with categories 1 and 2 and associations (1, r1), (1, r2) and (3, r5), category 1
   * gains r1 and r2, category 2 gains nothing, and r5 is skipped. If two list entries share an id,
   * only the later one receives roles, because it replaces the earlier one in the map.
   */
  private void joinRoleList(List<BbCourseCategory> categories, UnmarshallSelectQuery query) throws PersistenceException
  {
    // build quick lookup table
    Map<Id, BbCourseCategory> map = new HashMap<Id, BbCourseCategory>();
    for (Object obj : categories)
    {
      BbCourseCategory cat = (BbCourseCategory) obj;
      map.put(cat.getId(), cat);
    }
    
    QueryLoader<CategoryRoleAssociation> loader = new QueryLoader<CategoryRoleAssociation>();
    List<CategoryRoleAssociation> associations = loader.loadList(this, query, null);
    
    for (CategoryRoleAssociation roleAssoc : associations)
    {
      BbCourseCategory cat = map.get(roleAssoc.getCategoryId());
      if (cat != null)
        cat.getPortalRoles().add(roleAssoc.getPortalRole());
    }
  }

  /**
   * Selects the front-page categories for one user: root categories or those flagged for the front
   * page, limited to the rows that the allowed_course_categories database function returns for
   * that user, and ordered by title.
   */
  private static class FrontPageCategoriesSelectQuery extends UnmarshallSelectQuery
  {
    private Id _userId = null;
    private DbObjectMap _map = null;
    /**
     * Only these properties are selected and unmarshalled; the rest of each BbCourseCategory is
     * not read from the row.
     */
    private final String[] _fields = { "id", "Title", "BatchUid", "FrontPageInd", "ParentId" };

    FrontPageCategoriesSelectQuery(Id userId)
    {
      _userId = userId;
      _map = new FilteredDbObjectMap(CourseCategoryDbMap.MAP, _fields);
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias gc must match the alias used in the select list and WHERE clause built in
      // prepareStatement.
      return new DbBbObjectMapUnmarshaller(_map, "gc");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      // Checked before any SQL is built; a null _userId fails here with a NullPointerException.
      _userId.assertIsSet();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + _map.getSelectColumnListSql("gc"));
      sql.append("  FROM " + _map.getTableName("gc"));
      sql.append(" WHERE ( gc.gatewaycat_pk1 IS NULL OR gc.frontpage_ind = 'Y' )");
      sql.append("       AND gc.pk1 IN ( ");

      DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
      sql.append("SELECT acc.pk1 FROM ");
      // functionAsTable renders the database-specific form of calling the function as a table
      // aliased acc, with the user id as its argument.
      sql.append(functions.functionAsTable("allowed_course_categories", Optional.of("acc"), _userId));
      sql.append(" ) ORDER BY gc.title");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The SQL text holds no literal placeholder, so index 1 is the user id parameter taken by
      // the function fragment.
      Bb5Util.setId(stmt, 1, _userId);

      return stmt;
    }
  } // private static class FrontPageCategoriesSelectQuery

  /**
   * Same shape as the front-page query, but limited to the direct children of one parent and
   * filling only id and Title.
   */
  private static class LoadAllowedChildrenQuery extends UnmarshallSelectQuery
  {
    private Id _parentId = null;
    private Id _userId = null;
    DbObjectMap _map = null;
    private final String[] _fields = { "id", "Title" };

    LoadAllowedChildrenQuery(Id parentId, Id userId)
    {
      _parentId = parentId;
      _userId = userId;
      _map = new FilteredDbObjectMap(CourseCategoryDbMap.MAP, _fields);
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, "gc");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      // Both ids must be set. Unlike loadChildren, a null or unset parent is not turned into a
      // root lookup here.
      _parentId.assertIsSet();
      _userId.assertIsSet();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + _map.getSelectColumnListSql("gc"));
      sql.append("  FROM " + _map.getTableName("gc"));
      // The parent placeholder comes before the function fragment, so the parent is bound at index
      // 1 and the user at index 2. Reordering these appends would swap them.
      sql.append(" WHERE gc.gatewaycat_pk1 = ?");
      sql.append("       AND gc.pk1 IN ( ");

      DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
      sql.append("SELECT acc.pk1 FROM ");
      sql.append(functions.functionAsTable("allowed_course_categories", Optional.of("acc"), _userId));
      sql.append(" ) ORDER BY gc.title");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _parentId);
      Bb5Util.setId(stmt, 2, _userId);

      return stmt;
    }
  } // private static class LoadAllowedChildrenQuery

  /**
   * Loads the role associations of one category, joining each association row to its institution
   * role so the unmarshaller can fill the nested portalRole property.
   */
  private static final class LoadRoleAssociations extends UnmarshallSelectQuery 
  {
    Id _id;
    String[] _roleFields = { "id", "RoleID", "RoleName" };
    
    LoadRoleAssociations(Id id) 
    {
      _id = id;
    }
    
    /**
     * Field initializers run in textual order before the constructor body, so _roleFields is
     * already set when this map is built. Moving this line above _roleFields would pass null.
     */
    private final FilteredDbObjectMap  _roleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);
    
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // Association columns are read under the alias gcr and the nested role under ir, matching
      // the aliases in the SQL below.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.GC_MAP, "gcr"); 
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(CategoryRoleAssociationDbMap.GC_MAP.getSelectColumnListSql("gcr")).append(", ")
        .append(_roleMap.getSelectColumnListSql("ir"))
        .append(" from gateway_categories_roles gcr, institution_roles ir ")
        .append(" where gcr.gateway_categories_pk1 = ? and gcr.institution_roles_pk1 = ir.pk1");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The category id is the statement's only parameter.
      Bb5Util.setId(stmt, 1, _id);
      return stmt;
    }
  }
  
  /**
   * Loads the role associations of all children of one parent in one query, or of all roots when
   * the parent is null, by joining gateway_categories to the association and role tables.
   */
  private static final class LoadChildrenRoleAssociations extends UnmarshallSelectQuery 
  {
    Id _parentId;
    String[] _roleFields = { "id", "RoleID", "RoleName" };
    
    private final FilteredDbObjectMap  _roleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);
    
    LoadChildrenRoleAssociations(Id parentId) 
    {
      _parentId = parentId;
    }
    
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.GC_MAP, "gcr"); 
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException 
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(_roleMap.getSelectColumnListSql("ir"))
                 .append(", ").append(CategoryRoleAssociationDbMap.GC_MAP.getSelectColumnListSql("gcr"))
                 .append(" from gateway_categories gc, gateway_categories_roles gcr, institution_roles ir ");
      
      // A null cannot be matched with equality, so roots use IS NULL and no parameter is set. The
      // same null check guards the bind below, which keeps the placeholder count and the binds in
      // step.
      if (_parentId != null) 
        sql.append("where gc.gatewaycat_pk1 = ? ");
      else
        sql.append("where gc.gatewaycat_pk1 is null ");
        
      sql.append("and gc.pk1 = gcr.gateway_categories_pk1 ").append("and gcr.institution_roles_pk1 = ir.pk1");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      if (_parentId != null)
        Bb5Util.setId(stmt, 1, _parentId);

      return stmt;
    }
  }

  /**
   * Loads the role associations of an explicit list of categories, as passed in by loadPath.
   */
  private static final class LoadRoleAssociationsForList extends UnmarshallSelectQuery 
  {
    List<BbCourseCategory> _list = null;
    FilteredDbObjectMap _roleMap = null;
    String[] _roleFields = { "id", "RoleID", "RoleName" };
    
    LoadRoleAssociationsForList(List<BbCourseCategory> list) {
      _list = list;
      _roleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);
    }
    
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.GC_MAP, "gcr"); 
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CategoryRoleAssociationDbMap.GC_MAP.getSelectColumnListSql("gcr") + ",");
      sql.append("       " + _roleMap.getSelectColumnListSql("ir"));
      sql.append("  FROM " + CourseCategoryDbMap.MAP.getTableName("gc") + ",");
      sql.append("       " + CategoryRoleAssociationDbMap.GC_MAP.getTableName("gcr") + ",");
      sql.append("       " + PortalRoleDbMap.MAP.getTableName("ir"));
      
      sql.append(" WHERE gc.pk1 = gcr.gateway_categories_pk1");
      sql.append("       AND gcr.institution_roles_pk1 = ir.pk1");
      
      // With three categories this appends AND gc.pk1 IN ( ?, ?, ? ). An empty list adds no
      // filter, so the query returns the associations of every category, and joinRoleList then
      // ignores them all because its lookup map is empty.
      if (_list.size() > 0)
      {
        sql.append(" AND gc.pk1 IN ( ");
        for (int i = 0; i < _list.size(); i++)
        {
          sql.append(i > 0 ? ", ?" : "?");
        }
        sql.append(" )");
      }
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Binds the ids in list order starting at index 1, matching the placeholders; for an empty
      // list nothing is bound.
      for (int i = 0; i < _list.size(); i++)
      {
        Bb5Util.setId(stmt, i+1, _list.get(i).getId());
      }

      return stmt;
    }
  }
  
}
