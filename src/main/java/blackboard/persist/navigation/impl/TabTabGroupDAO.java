package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabTabGroup;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SimpleJoinQuery;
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

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class TabTabGroupDAO extends SimpleDAO<TabTabGroup>
{
  /**
   * TabTabGroupDbLoader.TYPE
   */
  public static final String TYPE = "TabTabGroupDbLoader";
  private static final String TAB_TAB_GROUP = "TTG";

  /**
   * Memoized so every caller of get() receives the same instance, created on first use.
   */
  private static final Supplier<TabTabGroupDAO> DAO_SUPPLIER = Suppliers
      .memoize(new Supplier<TabTabGroupDAO>() {
        public TabTabGroupDAO get()
        {
          return new TabTabGroupDAO();
        }
      });

  /**
   * Get the singleton instance of the DAO.
   * 
   * @return The singleton instance.
   */
  public static TabTabGroupDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  /**
   * Constructor for the TabTabGroupDAO.
   */
  public TabTabGroupDAO()
  {
    super(TabTabGroup.class, "TabTabGroup");
  }

  public DbObjectMap getMap()
  {
    // use class registry for DBOMap
    return AnnotationMappingFactory.getMap(TabTabGroup.class);
  }

  /**
   * Loads a list of all tab-tab groups with the specified tab ID.
   * 
   * @param tabId The tab ID to load.
   * @return The list of all TabTabGroups with the specified ID.
   */
  public List<TabTabGroup> loadByTabId(Id tabId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), TAB_TAB_GROUP);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("tabId", tabId));

    q.setCacheable(true);

    return getDAOSupport().loadList(q);
  }

  /**
   * Loads a list of all tab-tab groups with the specified tab group ID.
   * 
   * @param tabGroupId The tab group ID to load.
   * @return The list of all tab-tab groups with the specified tab group ID, ordered by position.
   */
  public List<TabTabGroup> loadByTabGroupId(Id tabGroupId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), TAB_TAB_GROUP);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("tabGroupId", tabGroupId));
    OrderBy ob = q.getOrderBy();
    // Results are sorted by ascending position so callers get tabs in display order.
    ob.add(ob.ascending("position"));

    q.setCacheable(true);

    return getDAOSupport().loadList(q);
  }

  /**
   * Loads a tab-tab group by the given person ID and reference name.
   * 
   * @param userId The User ID to look up the tab group.
   * @param refName The reference name parameter.
   * @return The list of tab-tab groups for the given user.
   */
  public List<TabTabGroup> loadByUserAndName(Id userId, String refName)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "portal/tab_tabgroup/loadAvailableTabTabGroupsForUser");
    query.addMap(getDAOSupport().getMap());
    query.setValue("userId", userId);

    boolean multibyte = true;
    // For the content-system reference the query matches on the tab's external reference and sends
    // the value as a non-multibyte string; any other name is sent as multibyte. A null refName
    // throws here.
    if (refName.equals(Tab.TabType.content_system.getExtRef()))
    {
      query.setVariable("useTabExtRef", true);
      multibyte = false;
    }
    else
    {
      query.setVariable("useTabExtRef", false);
    }

    query.setValue("extRef", new StringWrapper(refName, multibyte));
    return getDAOSupport().loadList(query);
  }

  /**
   * Loads a tab-tab group based on the given tab group and tab id.
   * 
   * @param tabGroupId The tab group ID.
   * @param tabId The tab ID.
   * @return The instance of the tabTabGroup.
   * @throws KeyNotFoundException If a row for the tabId and tabGroupId can't be found.
   * @throws PersistenceRuntimeException If there are problems with the Persistence layer.
   */
  public TabTabGroup loadByTabIdAndTabGroupId(Id tabGroupId, Id tabId)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), TAB_TAB_GROUP);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("tabGroupId", tabGroupId));
    crit.add(activityBuilder.equal("tabId", tabId));

    q.setCacheable(true);

    return getDAOSupport().load(q);
  }

  /**
   * Loads a TabTabGroup with the given tab group reference name.
   * 
   * @param refName The tab group reference name.
   * @return The TabTabGroup.
   * @throws PersistenceRuntimeException If there are problems with the persistence layer.
   * @throws KeyNotFoundException if TabTabGroup is not in database.
   */
  public TabTabGroup loadByTabGrpReferenceName(String refName)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB_TAB_GROUP);
    query.setSingleObject(true);

    // The inner join keeps only links whose tab group has the given external reference;
    // setSingleObject expects one row.
    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, TabGroupDAO.get().getMap(), "TG", false).getCriteria();

    CriterionBuilder m = c.createBuilder("TG");
    c.add(m.equal("extRef", refName));
    c.add(m.equal("id", new Reference(TAB_TAB_GROUP, "tabGroupId")));

    return getDAOSupport().load(query);
  }

  /**
   * Loads a TabTabGroup with the given tab reference name.
   * 
   * @param refName The tab reference name.
   * @return The TabTabGroup.
   * @throws PersistenceRuntimeException If there are problems with the persistence layer.
   * @throws KeyNotFoundException if TabTabGroup is not in database.
   */
  public TabTabGroup loadByTabReferenceName(String refName)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB_TAB_GROUP);
    query.setSingleObject(true);

    // The inner join keeps only links whose tab has the given external reference; setSingleObject
    // expects one row.
    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, TabDAO.get().getMap(), "T", false).getCriteria();

    CriterionBuilder m = c.createBuilder("T");
    c.add(m.equal("extRef", refName));
    c.add(m.equal("id", new Reference(TAB_TAB_GROUP, "tabId")));

    return getDAOSupport().load(query);
  }

  /*
   * Persist the new tabTabGroup, updating the TabTabGroup with the new id number.
   */
  @Override
  public void persist(TabTabGroup t) throws PersistenceRuntimeException
  {
    Query query = new TabTabGroupInsertQuery(t);
    getDAOSupport().persist(t, Optional.of(query), getDAOSupport().absentModificationQuery());
  }

  @Override
  public void deleteById(final Id id) throws PersistenceRuntimeException
  {
    // The stored procedure takes the id as its single parameter at position 1.
    StoredProcedureQuery query = new StoredProcedureQuery("tab_tab_group_rm", new String[]{"p1"})
    {
      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        Bb5Util.setId(stmt, 1, id);
      }
    };

    getDAOSupport().delete(id, query);
  }

  /**
   * Moves a tab from one tab group to another.
   * 
   * @param oldTtgId The old tab tab group ID.
   * @param newTtg The new tab tab group instance.
   * @throws PersistenceRuntimeException If there are problems with the persistence layer.
   */
  public void moveTabToOtherTabGroup(Id oldTtgId, TabTabGroup newTtg) throws PersistenceRuntimeException
  {
    // The delete and insert are separate calls; if the insert fails, the old link is already gone.
    deleteById(oldTtgId);
    persist(newTtg);
  }

  /**
   * Query to reposition tab tab group records.
   */
  private static class RepositionTabTabGroupQuery extends StoredProcedureQuery
  {
    private final Id _ttgId;
    private final int _newPosition;

    /**
     * Constructor.
     * 
     * @param ttgId The tab tab group ID.
     * @param newPos The new position of the tab tab group.
     */
    public RepositionTabTabGroupQuery(Id ttgId, int newPos)
    {
      super("reposition_tab_tab_group");
      addInputParameter("tab_tab_group_pk1");
      addInputParameter("new_position");

      _ttgId = ttgId;
      _newPosition = newPos;
    }

    /**
     * Set the parameters.
     * 
     * @param stmt the <code>CallableStatement</code> to which we are adding parameters
     */
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("tab_tab_group_pk1"), _ttgId);
      // Parameter slots are looked up by name, so they follow the order given in the constructor.
      DbUtil.setInteger(stmt, getColumnPosition("new_position"), _newPosition);
    }
  }

  /**
   * Reposition a tab tab group record.
   * 
   * @param ttgId The tab tab group ID.
   * @param newPos The new position of the tab tab group.
   */
  public void repositionTabTabGroup(Id ttgId, int newPos)
  {
    RepositionTabTabGroupQuery query = new RepositionTabTabGroupQuery(ttgId, newPos);
    // Repositioning may shift the positions of other rows, so all cached entries are evicted
    // rather than just this one.
    getDAOSupport().executeAndEvictAll(query);
  }

  /**
   * Query to persist new tabTabGroups.
   */
  private static class TabTabGroupInsertQuery extends StoredProcedureQuery
  {
    private final TabTabGroup t;

    /**
     * Constructor.
     * 
     * @param ttGroup The tab tab group to insert.
     */
    public TabTabGroupInsertQuery(TabTabGroup ttGroup)
    {
      // Input parameters are positional: tab id at 1, position at 2, tab group id at 3, which must
      // match the order set in marshallParams.
      super("tab_tab_group_cr", new String[]{"tab_pk1", "position", "tab_group_pk1"});

      addOutputParameter("pk1");
      t = ttGroup;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // inputs
      Bb5Util.setId(stmt, 1, t.getTabId());
      stmt.setInt(2, t.getPosition());
      Bb5Util.setId(stmt, 3, t.getTabGroupId());

      // The output key is registered only when results come back through the statement; otherwise
      // the key is read from the result set.
      if (!getUseResultSet())
      {
        stmt.registerOutParameter(getColumnPosition("pk1"), Types.BIGINT);
      }
    }

    /**
     * Set the id to the persisted object.
     * 
     * {@inheritDoc}
     */
    @Override
    public void processResults(ResultSet rst) throws SQLException, PersistenceException
    {
      // The generated key is wrapped with the TabGroup data type and written back onto the object
      // that was inserted.
      Id tabGrpId = Id.generateId(TabGroup.DATA_TYPE, rst.getLong("pk1"));
      t.setId(tabGrpId);
    }

    @Override
    public void processResults(CallableStatement stmt) throws SQLException, PersistenceException
    {
      Id tabGrpId = Id.generateId(TabGroup.DATA_TYPE, stmt.getLong(getColumnPosition("pk1")));
      t.setId(tabGrpId);
    }
  }
}
