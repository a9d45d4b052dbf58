/*
 * Loads organization categories from the community_categories table by running query objects
 * through the NewBaseDbLoader base class. Lookups by id and by batch UID keep their results in
 * CoreCache under keys built from TYPE. The heavy variants run a second query that joins
 * community_categories_roles to institution_roles, then add each association's portal role to the
 * matching category, either directly or through joinRoleList, which matches associations to
 * categories by id. Per-user queries keep only the categories whose pk1 appears in the rows of the
 * allowed_org_categories database function. refreshCache clears every CoreCache entry filtered by
 * this loader's TYPE.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.category.OrganizationCategoryDbLoader;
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

public class OrganizationCategoryDbLoaderImpl extends NewBaseDbLoader<BbOrganizationCategory> implements OrganizationCategoryDbLoader
{
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.category.OrganizationCategoryDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public BbOrganizationCategory loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public BbOrganizationCategory loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The key holds TYPE, the method name and the id, so lookups for different ids never collide.
    // refreshCache's TYPE filter can still find and drop this entry.
    CacheKey ck = new CacheKey(TYPE, "loadById");
    ck.addParameter(id);

    CoreCache cache = CoreCache.getInstance();
    // On a hit, the cached instance is returned as is, without touching the database or the
    // connection argument.
    BbOrganizationCategory value = (BbOrganizationCategory)cache.getValue(ck);
    if (value != null)
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryDbMap.MAP);
    query.addWhere("id", id);

    value = super.loadObject(query, con);
    // The entry is added only after loadObject returns; if it throws, nothing is cached.
    cache.addEntry(ck, value);
    return value;
  }

  /**
   * This overload never reads or writes CoreCache, so each call runs the category query again,
   * even when heavy is false.
   */
  @Override
  public BbOrganizationCategory loadById(Id id, Connection con, boolean heavy) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryDbMap.MAP);
    query.addWhere("id", id);

    BbOrganizationCategory value = super.loadObject(query, con);

    if (heavy)
    {
      // Only the role rows whose community_categories_pk1 equals this id are selected, and each
      // one carries a nested portal role built from the institution_roles columns.
      LoadRoleAssociations roleQuery = new LoadRoleAssociations(id);
      @SuppressWarnings("rawtypes")
      List roles = new QueryLoader<CategoryRoleAssociation>().loadList(this, roleQuery, null);
      for (Object obj : roles)
      {
        CategoryRoleAssociation roleAssoc = (CategoryRoleAssociation)obj;
        // Each role is appended to the category's own portal role list in the order the rows come
        // back.
        value.getPortalRoles().add(roleAssoc.getPortalRole());
      }
    }

    return value;

  }

  /**
   * @see blackboard.persist.category.OrganizationCategoryDbLoader#loadAll()
   */
  @Override
  public List<BbOrganizationCategory> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  @Override
  public List<BbOrganizationCategory> loadAll(Connection con) throws PersistenceException
  {
    // The key has no parameters, so a single entry stands for the whole ordered list.
    CacheKey ck = new CacheKey(TYPE, "loadAll");

    CoreCache cache = CoreCache.getInstance();
    List<BbOrganizationCategory> value = (List<BbOrganizationCategory>)cache.getValue(ck);
    // A cached list is returned directly; on a miss the list is loaded from the database.
    if (value != null)
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryDbMap.MAP);
    // The list is ordered by the Title property, which maps to the title column.
    query.addOrderBy("Title");

    return super.loadList(query, con);
  }

  /**
   * loadByBatchUid
   * 
   * @see blackboard.persist.category.OrganizationCategoryDbLoader#loadByBatchUid(java.lang.String)
   */
  @Override
  public BbOrganizationCategory loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUid(batchUid, null);
  }

  public BbOrganizationCategory loadByBatchUid(String batchUid, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    // The key is built from TYPE, the method name and the batch UID, so it is kept apart from the
    // id lookups.
    CacheKey ck = new CacheKey(TYPE, "loadByBatchUid");
    ck.addParameter(batchUid);

    CoreCache cache = CoreCache.getInstance();
    BbOrganizationCategory value = (BbOrganizationCategory)cache.getValue(ck);
    if (value != null)
      return value;

    SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryDbMap.MAP);
    query.addWhere("BatchUid", batchUid);

    value = super.loadObject(query, conn);
    // The entry is stored only after loadObject returns without throwing.
    cache.addEntry(ck, value);
    return value;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.persist.category.OrganizationCategoryDbLoader#loadFrontPageDisplayCategories(blackboard.persist.Id)
   */
  @Override
  public List<BbOrganizationCategory> loadFrontPageDisplayCategories(Id userId) throws PersistenceException
  {
    return loadFrontPageDisplayCategories(userId, null);
  }

  @Override
  public List<BbOrganizationCategory> loadFrontPageDisplayCategories(Id userId, Connection con)
      throws PersistenceException
  {
    // The query keeps categories that are top level or flagged for the front page, then limits
    // them to those the user may see. Its statement asserts that userId is set before any SQL is
    // built.
    FrontPageCategoriesSelectQuery query = new FrontPageCategoriesSelectQuery(userId);
    return super.loadList(query, con);
  }

  /**
   * loadChildren
   */
  @Override
  public List<BbOrganizationCategory> loadChildren(Id parentId, boolean heavy) throws PersistenceException
  {
    List<BbOrganizationCategory> children;
    // A null or unset parent means the top level, which loadRootCategories selects with a null
    // ParentId condition instead of an equality test.
    if (null == parentId || Id.UNSET_ID.equals(parentId))
    {
      children = loadRootCategories();
    }
    else
    {
      SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryDbMap.MAP);
      query.addWhere("ParentId", parentId);
      // A set parent matches on ParentId, which is the commcat_pk1 column in
      // OrganizationCategoryDbMap.
      children = super.loadList(query, null);
    }

    // When parentId is null, UNSET_ID.equals(null) is false, so null is passed through unchanged,
    // and the role query uses the same "commcat_pk1 is null" branch as for an unset id.
    if (heavy)
    {
      // An unset id is passed on as null, so the role query matches the root categories loaded
      // above.
      LoadChildrenRoleAssociations query = new LoadChildrenRoleAssociations(Id.UNSET_ID.equals(parentId) ? null
          : parentId);
      // The role query can return rows for every child of the parent, and joinRoleList attaches
      // each row to the matching category in children.
      joinRoleList(children, query);
    }

    return children;
  }

  /**
   * loadChildren
   */
  @Override
  public List<BbOrganizationCategory> loadChildren(Id parentId) throws PersistenceException
  {
    return loadChildren(parentId, false);
  }

  /**
   * loadAllowedChildren
   */
  @Override
  public List<BbOrganizationCategory> loadAllowedChildren(Id parentId, Id userId) throws PersistenceException
  {
    return loadAllowedChildren(parentId, userId, null);
  }

  @Override
  public List<BbOrganizationCategory> loadAllowedChildren(Id parentId, Id userId, Connection con)
      throws PersistenceException
  {
    // Both ids must be set. The statement calls assertIsSet on each one and fails with
    // KeyNotFoundException before running any SQL.
    LoadAllowedChildrenQuery query = new LoadAllowedChildrenQuery(parentId, userId);
    return super.loadList(query, null);
  }

  @Override
  public List<BbOrganizationCategory> loadPath(Id targetId) throws PersistenceException
  {
    return loadPath(targetId, null);
  }

  @Override
  public List<BbOrganizationCategory> loadPath(Id targetId, Connection con) throws PersistenceException
  {
    return loadPath(targetId, con, false);
  }

  /**
   * loadPath
   */
  @Override
  public List<BbOrganizationCategory> loadPath(Id targetId, Connection con, boolean bHeavy) throws PersistenceException
  {
    // The path query is built on the category map with table alias "oc", starting from targetId.
    LoadPathQuery query = new LoadPathQuery(OrganizationCategoryDbMap.MAP, "oc", targetId);
    List<BbOrganizationCategory> list = super.loadList(query, null);
    if (bHeavy)
    {
      // The role query is limited to the ids of the path categories. If the path is empty, the IN
      // clause is left out, so every association is read, but joinRoleList's empty map then skips
      // all of them.
      LoadRoleAssociationsForList roleQuery = new LoadRoleAssociationsForList(list);
      joinRoleList(list, roleQuery);
    }

    return list;

  }

  /**
   * loadRootCategories
   */
  @Override
  public List<BbOrganizationCategory> loadRootCategories() throws PersistenceException
  {
    return loadRootCategories(false);
  }

  @Override
  public List<BbOrganizationCategory> loadRootCategories(boolean heavy) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryDbMap.MAP);
    // Root categories are the rows whose ParentId (commcat_pk1) is null.
    query.addNullWhere("ParentId");
    List<BbOrganizationCategory> children = super.loadList(query, null);

    if (heavy)
    {
      // A null parent makes the role query use "commcat_pk1 is null", which matches the root set
      // loaded just above.
      LoadChildrenRoleAssociations roleQuery = new LoadChildrenRoleAssociations(null);
      joinRoleList(children, roleQuery);
    }

    return children;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.category.OrganizationCategoryDbLoader#refreshCache()
   */
  @Override
  public void refreshCache()
  {
    // The filter selects entries by TYPE, which covers the loadById, loadAll and loadByBatchUid
    // keys, since each one is built with TYPE.
    FilterCacheByLoader filter = new FilterCacheByLoader(TYPE);
    CoreCache.getInstance().clear(filter);
  }

  @Override
  public String getCacheFileName()
  {
    return "community_categories.db";
  }

  /**
   * query to return all categories that are on the frontpage (level 1) and are available to the given user.
   */
  private static class FrontPageCategoriesSelectQuery extends UnmarshallSelectQuery
  {
    private Id _userId = null;
    private DbObjectMap _map = null;

    /**
     * Only these five properties are selected and unmarshalled, so the other properties of the
     * returned categories are not read from the row.
     */
    private final String[] _fields = new String[] { "id", "Title", "BatchUid", "FrontPageInd", "ParentId" };

    /**
     * @param userId
     */
    FrontPageCategoriesSelectQuery(Id userId)
    {
      super();
      _userId = userId;
      _map = new FilteredDbObjectMap(OrganizationCategoryDbMap.MAP, _fields);
    }

    /**
     * @see blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "cc" must match the alias that prepareStatement uses for the table and its
      // columns, or the unmarshaller cannot map the columns it reads.
      return new DbBbObjectMapUnmarshaller(_map, "cc");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      // An unset user id is rejected here, before any SQL is built.
      _userId.assertIsSet();

      StringBuilder sql = new StringBuilder();

      sql.append("SELECT " + _map.getSelectColumnListSql("cc"));
      sql.append("  FROM " + _map.getTableName("cc"));

      // A category qualifies when it has no parent or its front page flag is 'Y'. The IN subquery
      // below then limits the result to the rows that allowed_org_categories returns for the user.
      sql.append(" WHERE ( cc.commcat_pk1 IS NULL OR cc.frontpage_ind = 'Y' )");
      sql.append("       AND cc.pk1 IN ( ");

      // functionAsTable renders the database-specific syntax for using the function as a table
      // aliased "aoc". The statement has no other bind marker, so the user id goes to parameter
      // index 1 below.
      DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
      sql.append("SELECT aoc.pk1 FROM ");
      sql.append(functions.functionAsTable("allowed_org_categories", Optional.of("aoc"), _userId));
      sql.append(" ) ORDER BY cc.title");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);
      return stmt;
    }
  }

  /**
   * LoadAllowedChildrenQuery
   */
  private static class LoadAllowedChildrenQuery extends UnmarshallSelectQuery
  {
    private Id _parentId = null;
    private Id _userId = null;
    DbObjectMap _map = null;

    /**
     * Only the id and title are loaded for each allowed child.
     */
    private final String[] _fields = new String[] { "id", "Title" };

    LoadAllowedChildrenQuery(Id parentId, Id userId)
    {
      super();
      _parentId = parentId;
      _userId = userId;
      _map = new FilteredDbObjectMap(OrganizationCategoryDbMap.MAP, _fields);
    }

    /**
     * createUnmarshaller
     * 
     * @see blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, "cc");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      _parentId.assertIsSet();
      _userId.assertIsSet();

      StringBuilder sql = new StringBuilder();

      sql.append("SELECT " + _map.getSelectColumnListSql("cc"));
      sql.append("  FROM " + _map.getTableName("cc"));
      // The parent placeholder comes before the function call's parameter in the SQL text. That
      // order is why parentId is bound to index 1 and userId to index 2 below.
      sql.append(" WHERE cc.commcat_pk1 = ?");
      sql.append("       AND cc.pk1 IN ( ");

      DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
      sql.append("SELECT aoc.pk1 FROM ");
      sql.append(functions.functionAsTable("allowed_org_categories", Optional.of("aoc"), _userId));
      sql.append(" ) ORDER BY cc.title");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _parentId);
      Bb5Util.setId(stmt, 2, _userId);

      return stmt;
    }
  }

  /**
   * Loads the role associations of one category, each with its portal role nested, for the heavy
   * loadById.
   */
  private static final class LoadRoleAssociations extends UnmarshallSelectQuery
  {
    Id _id;

    LoadRoleAssociations(Id id)
    {
      _id = id;
    }

    /**
     * Field initializers run in textual order, so _roleFields is set before _roleMap uses it on
     * the next line. Moving this field below _roleMap would pass null to FilteredDbObjectMap.
     */
    String[] _roleFields = { "id", "RoleID", "RoleName" };

    private final FilteredDbObjectMap _roleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The association columns are read under alias "ccr", and the nested "portalRole" mapping
      // fills the association's portal role from the "ir" columns.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.CC_MAP, "ccr");
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The column prefixes "ccr" and "ir" must match the aliases given to the unmarshaller, and
      // the single placeholder takes the category id.
      sql.append("select ").append(CategoryRoleAssociationDbMap.CC_MAP.getSelectColumnListSql("ccr")).append(", ")
          .append(_roleMap.getSelectColumnListSql("ir"))
          .append(" from community_categories_roles ccr, institution_roles ir ")
          .append(" where ccr.community_categories_pk1 = ? and ccr.institution_roles_pk1 = ir.pk1");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _id);

      return stmt;
    }
  }

  /**
   * Loads the role associations for all children of one parent, or for all root categories when
   * the parent is null.
   */
  private static final class LoadChildrenRoleAssociations extends UnmarshallSelectQuery
  {
    Id _parentId;

    LoadChildrenRoleAssociations(Id parentId)
    {
      _parentId = parentId;
    }

    String[] _roleFields = { "id", "RoleID", "RoleName" };

    private final FilteredDbObjectMap _roleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.CC_MAP, "ccr");
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(_roleMap.getSelectColumnListSql("ir")).append(", ")
        .append(CategoryRoleAssociationDbMap.CC_MAP.getSelectColumnListSql("ccr"))
        .append(" from community_categories cc, community_categories_roles ccr, institution_roles ir ");

      // With a null parent, the IS NULL branch adds no placeholder, so the bind below is skipped
      // and the parameter count still matches.
      if (_parentId != null)
        sql.append("where cc.commcat_pk1 = ? ");
      else
        sql.append("where cc.commcat_pk1 is null ");

      // Joining community_categories is needed here, because the parent filter is on
      // cc.commcat_pk1 and not on the association table.
      sql.append("and cc.pk1 = ccr.community_categories_pk1 ").append("and ccr.institution_roles_pk1 = ir.pk1");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      if (_parentId != null)
        Bb5Util.setId(stmt, 1, _parentId);

      return stmt;
    }

  }

  /**
   * Loads the role associations for an explicit list of categories, using the category ids as IN
   * parameters.
   */
  private static final class LoadRoleAssociationsForList extends UnmarshallSelectQuery
  {
    List<BbOrganizationCategory> _list = null;
    FilteredDbObjectMap _roleMap = null;
    String[] _roleFields = { "id", "RoleID", "RoleName" };

    LoadRoleAssociationsForList(List<BbOrganizationCategory> list)
    {
      _list = list;
      _roleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.CC_MAP, "ccr");
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CategoryRoleAssociationDbMap.CC_MAP.getSelectColumnListSql("ccr") + ",");
      sql.append("       " + _roleMap.getSelectColumnListSql("ir"));
      sql.append("  FROM " + OrganizationCategoryDbMap.MAP.getTableName("cc") + ",");
      sql.append("       " + CategoryRoleAssociationDbMap.CC_MAP.getTableName("ccr") + ",");
      sql.append("       " + PortalRoleDbMap.MAP.getTableName("ir"));
      sql.append(" WHERE cc.pk1 = ccr.community_categories_pk1");
      sql.append("       AND ccr.institution_roles_pk1 = ir.pk1");

      // For three categories this produces " AND cc.pk1 IN ( ?, ?, ? )". An empty list adds no IN
      // clause, so the query then matches every association.
      if (_list.size() > 0)
      {
        sql.append(" AND cc.pk1 IN ( ");
        for (int i = 0; i < _list.size(); i++)
          sql.append((i > 0 ? ", ?" : "?"));
        sql.append(" )");
      }

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // The ids are bound in list order to indexes 1 through the list size, one for each
      // placeholder written above.
      for (int i = 0; i < _list.size(); i++)
        Bb5Util.setId(stmt, i + 1, _list.get(i).getId());

      return stmt;
    }

  }

  /**
   * Attaches portal roles to categories already loaded, matching each association's category id
   * against a map keyed by category id. The categories are changed in place.
   */
  private void joinRoleList(List<BbOrganizationCategory> categories, UnmarshallSelectQuery query)
      throws PersistenceException
  {
    Map<Id, BbOrganizationCategory> map = new HashMap<Id, BbOrganizationCategory>();
    for (BbOrganizationCategory cat : categories)
      map.put(cat.getId(), cat);

    @SuppressWarnings("rawtypes")
    List associations = new QueryLoader<CategoryRoleAssociation>().loadList(this, query, null);
    for (Object obj : associations)
    {
      CategoryRoleAssociation ccra = (CategoryRoleAssociation)obj;

      BbOrganizationCategory cshell = map.get(ccra.getCategoryId());
      // associations of categories outside the given list are skipped
      if (cshell != null)
        cshell.getPortalRoles().add(ccra.getPortalRole());
    }
  }

}
