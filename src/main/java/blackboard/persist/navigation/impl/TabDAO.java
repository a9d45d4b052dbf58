/*
 * Provides one shared data-access object for Tab records, building queries from the
 * annotation-derived Tab map under the alias T and handing them to the DAO support for loading,
 * inserting, deleting and repositioning. Lookups either add criteria to a select query, join
 * related maps (tab-to-tab-group as TTG, institution roles as TGI, links as LNK, domain maps as dt
 * or dtc), or run named external queries with bound values. Deletes and repositioning use stored
 * procedures, and repositioning evicts cached Tabs afterward. The constructor ties the tab-group
 * association query cache to this DAO's cache.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Tab;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.impl.LinkDbMap;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.JoinType;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Reference;
import blackboard.platform.security.DomainTab;
import blackboard.platform.security.DomainTabColl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.List;

public class TabDAO extends SimpleDAO<Tab>
{
  /**
   * Alias for the tab table in every query built here; the join criteria point back to it through
   * Reference(TAB, "id"), so the two must stay the same.
   */
  private static final String TAB = "T";
  
  public static final String TYPE = "TabDbLoader";

  /**
   * Suppliers.memoize creates the TabDAO lazily on the first get call and returns that same
   * instance afterward, so the private constructor and its cache association run once.
   */
  private static final Supplier<TabDAO> DAO_SUPPLIER = Suppliers.memoize(new Supplier<TabDAO>() {
    @Override
    public TabDAO get() {
      return new TabDAO();
    }
  });
  
  
  public static TabDAO get()
  {
    return DAO_SUPPLIER.get();
  }
  
  private TabDAO()
  {
    super(Tab.class, "Tab");
    
    // tie the TabTabGroup query cache to this DAO's cache
    getDAOSupport().associateQueryCache(TabTabGroupDAO.get());
    
  }
    

  /**
   * Builds the map from the annotations on Tab; persist and the external queries use
   * getDAOSupport().getMap() instead, while the criteria-based loads use this one.
   */
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(Tab.class);    
  }
  
  @Override
  public void persist(Tab tab) throws PersistenceRuntimeException
  {
    InsertProcedureQuery insertQuery = new InsertProcedureQuery(getDAOSupport().getMap(), tab);
    getDAOSupport().persist(tab, insertQuery);
  }

  @Override
  public void deleteById(final Id id) throws PersistenceRuntimeException
  {
    // Deletion calls the tab_rm procedure with a single parameter p1, so the id is bound at index
    // 1; id is final so the anonymous subclass can read it.
    StoredProcedureQuery query = new StoredProcedureQuery("tab_rm", new String[] { "p1" })
    {
      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        Bb5Util.setId(stmt, 1, id);
      }
    };
    
    getDAOSupport().delete(id, query);
  }

  @Override
  public List<Tab> loadAll() throws PersistenceRuntimeException
  {
    // Ordered by ascending tab position; loadAllByScope and loadByCourseIdAndScope set no
    // ordering.
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), TAB);
    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("position"));
    
    return getDAOSupport().loadList(query);
  }

  public List<Tab> loadAllByScope(Tab.Scope scope)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), TAB);
    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("tab_scope", scope));
    return getDAOSupport().loadList(query);
  }

  /**
   * Load all of the Tabs associated with the TabGroup. Order by position in the tabgroup.
   */
  public List<Tab> loadAllByTabGroupId(Id tab_group_id) throws PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB);
    query.setSingleObject(true);
    // The tab-to-tab-group map is joined as TTG; its criteria keep only rows for this group and
    // tie each one to its tab through the tabId = T.id reference.
    Criteria c = query.addJoin(JoinType.Inner, (TabTabGroupDAO.get()).getMap(), "TTG", false).getCriteria();
    CriterionBuilder m = c.createBuilder("TTG");
    c.add(m.equal("tabGroupId", tab_group_id));
    c.add(m.equal("tabId", new Reference(TAB, "id")));
    
    OrderBy ob = query.getOrderBy();
    // Sorting uses TTG's position, the tab's place within this group, not a column of the tab
    // itself.
    ob.add(ob.createBuilder("TTG").ascending("position"));
    return getDAOSupport().loadList(query);
  }

  /**
   * Load all of the Available Tabs associated with the TabGroup. Order by position in the tabgroup.
   */
  public List<Tab> loadAllAvailableByTabGroupId(Id tab_group_id) throws PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB);
    query.setSingleObject(true);

    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    // The enabled filter is on the tab's own criteria, kept apart from the TTG criteria added
    // below.
    crit.add(activityBuilder.equal("isEnabled", true));
    
    Criteria c = query.addJoin(JoinType.Inner, (TabTabGroupDAO.get()).getMap(), "TTG", false).getCriteria();
    CriterionBuilder m = c.createBuilder("TTG");
    c.add(m.equal("tabGroupId", tab_group_id));
    c.add(m.equal("tabId", new Reference(TAB, "id")));
    
    OrderBy ob = query.getOrderBy();
    ob.add(ob.createBuilder("TTG").ascending("position"));
    // This is the only query in the class marked cacheable; its results depend on TTG rows, whose
    // query cache the constructor ties to this DAO's cache.
    query.setCacheable(true);
    return getDAOSupport().loadList(query);
  }

  /**
   * Load all of the Tabs associated with the TabGroup for the given user.
   */
  public List<Tab> loadByTabGroupIdForUser(Id tabGroupId, Id userId, String entitlementUid)
  {
    // The SQL comes from the named external query; values are bound by name, and the entitlement
    // string is wrapped in StringWrapper rather than set directly.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/tab_tabgroup/loadTabsByTabGroupIdForUser");
    query.addMap(getDAOSupport().getMap());
    query.setValue("tabGroupId", tabGroupId);
    query.setValue("userId", userId);
    query.setValue("entitlementUid", new StringWrapper(entitlementUid, false));
    return getDAOSupport().loadList(query);
  }

  public List<Tab> loadAllAvailableByTabGroupIdAndRoleId(Id tab_group_id, Id roleId) throws PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB);
    query.setSingleObject(true);

    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("isEnabled", true));
    
    Criteria c = query.addJoin(JoinType.Inner, (TabTabGroupDAO.get()).getMap(), "TTG", false).getCriteria();
    CriterionBuilder m = c.createBuilder("TTG");
    c.add(m.equal("tabGroupId", tab_group_id));
    c.add(m.equal("tabId", new Reference(TAB, "id")));
    
    // The TGI join is limited by group and role but has no condition linking it to T, so it acts
    // as a gate: if the group has no row for roleId, no tabs come back, even enabled ones listed
    // in TTG.
    Criteria c1 = query.addJoin(JoinType.Inner, (TabGroupInstRolesDAO.get()).getMap(), "TGI", false).getCriteria();
    CriterionBuilder m1 = c1.createBuilder("TGI");
    c1.add(m1.equal("tabGroupId", tab_group_id));
    c1.add(m1.equal("institutionRoleId", roleId));
    
    OrderBy ob = query.getOrderBy();
    ob.add(ob.createBuilder("TTG").ascending("position"));
    return getDAOSupport().loadList(query);
  }
  

  public Tab loadByExternalReference(String extRef) throws PersistenceException 
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), TAB);
    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("extRef", extRef));

    return getDAOSupport().load(query);
  }

  public Tab loadByNavigationItem(String handle) throws PersistenceException 
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), TAB);
    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    // Matches the tab's navigationItemHandle property exactly and loads a single Tab rather than a
    // list.
    crit.add(activityBuilder.equal("navigationItemHandle", handle));

    return getDAOSupport().load(query);
  }

  public Tab loadByTocId(Id tocId) 
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB);
    query.setSingleObject(true);
    // Tabs are reached through the link map: LNK rows whose LinkSourceId equals the tab's id, then
    // narrowed by CourseTocId and the enabled flag.
    query.addJoin(JoinType.Inner, LinkDbMap.MAP, "LNK", "LinkSourceId", "id", false);
    
    Criteria c = query.getCriteria(); 

    CriterionBuilder m = c.createBuilder();
    c.add(m.equal("CourseTocId", tocId));
    c.add(m.equal("isEnabled", true));

    // Takes the first row of the list, or returns null when the result is empty.
    List<Tab> tabs = getDAOSupport().loadList(query);
    return tabs.isEmpty() ? null : tabs.get(0);

  }
  
  /**
   * Kind of a handstand. The content to Tab(s) is on the Link table, so we really
   * have to navigate content->link->tab, which explains the odd join.
   * @param contentId
   */
  public Tab loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB);
    query.setSingleObject(true);
    query.addJoin(JoinType.Inner, LinkDbMap.MAP, "LNK", "LinkSourceId", "id", false);
    
    Criteria c = query.getCriteria(); 

    CriterionBuilder m = c.createBuilder();
    c.add(m.equal("CourseContentId", contentId));
    c.add(m.equal("isEnabled", true));

    // Only one row is expected here
    return getDAOSupport().load(query);
  }
  
  /**
   * Load all Tab(s) for the given course and scope.
   * 
   * @param courseId
   * @param scope
   */
  public List<Tab> loadByCourseIdAndScope(Id courseId, Tab.Scope scope) throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), TAB);
    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId", courseId));
    // Both course and scope must match; unlike loadAll, no ordering is added.
    crit.add(activityBuilder.equal("tab_scope", scope));
    
    return getDAOSupport().loadList(query);
  }
  
  
  public List<Tab> loadAvailableTabsForUser(Id userId)
  {
    // Only the user id is bound here; loadAllForUser and loadByTabGroupIdForUser also bind an
    // entitlement value.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/tab_tabgroup/loadAvailableTabsForUser");
    query.addMap(getDAOSupport().getMap());
    query.setValue("userId", userId);
    return getDAOSupport().loadList(query);
  }

  public List<Tab> loadAllForUser(Id userId, String entitlementUid) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/tab_tabgroup/loadAllTabsForUser");
    query.addMap(getDAOSupport().getMap());
    query.setValue("userId", userId);
    query.setValue("entitlementUid", new StringWrapper(entitlementUid, false));
    return getDAOSupport().loadList(query);
  }
  
  public List<Tab> loadByDomainId(Id domainId){
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB);
    query.setSingleObject(true);
    // DomainTab rows, aliased dt, select the tabs for one domain and are matched back to T by
    // tabId.
    Criteria c = query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(DomainTab.class), "dt", false).getCriteria();
    CriterionBuilder m = c.createBuilder("dt");
    c.add(m.equal("domainId", domainId));
    c.add(m.equal("tabId", new Reference(TAB, "id")));
    return getDAOSupport().loadList(query);
  }
  
  public List<Tab> loadByDomainCollId(Id domainId){
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB);
    query.setSingleObject(true);
    // Same shape as loadByDomainId, but joins DomainTabColl as dtc and matches the argument
    // against that map's domainId.
    Criteria c = query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(DomainTabColl.class), "dtc", false).getCriteria();
    CriterionBuilder m = c.createBuilder("dtc");
    c.add(m.equal("domainId", domainId));
    c.add(m.equal("tabId", new Reference(TAB, "id")));
    return getDAOSupport().loadList(query);
  }
  
  public void repositionTab(Id tabId, int newPos) {
    RepositionTabQuery query = new RepositionTabQuery(tabId, newPos);
    DAOSupport<Tab> daoSupport = getDAOSupport();
    daoSupport.execute(query);

    // The procedure updates positions directly in the database, so every cached Tab is evicted
    // rather than only this one; cached positions of other tabs could otherwise no longer match
    // the stored ones.
    daoSupport.evictAll();
  }

  /**
   * Registers tab_pk1 and then new_position as input parameters, and marshallParams looks up each
   * index by name with getColumnPosition, so each value is bound under its own parameter name
   * instead of a fixed index.
   */
  private static class RepositionTabQuery extends StoredProcedureQuery {

    private final Id _tabId;
    private final int _newPosition;

    public RepositionTabQuery(Id tabId, int newPos) {
      super("reposition_tab");
      addInputParameter("tab_pk1");
      addInputParameter("new_position");
      _tabId = tabId;
      _newPosition = newPos;
    }
      
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("tab_pk1"), _tabId);
      DbUtil.setInteger(stmt, getColumnPosition("new_position"), _newPosition);
    }
  }
}
