/*
 * Loads, inserts, deletes and reorders tab groups, with each statement built through DAOSupport.
 * Reads come from three sources: select or join queries on the annotation map under the alias "TG"
 * (marked cacheable), externally defined queries looked up by path, and, for writes, stored
 * procedures. Deleting a group also flushes its institution roles from NavigationCache, and
 * repositioning evicts all cached queries. One shared instance is handed out through get().
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.TabGroup;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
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
import blackboard.platform.query.Reference;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class TabGroupDAO extends SimpleDAO<TabGroup>{

    /**
     * The type name is passed to SimpleDAO along with the entity class.
     */
    public static final String TYPE = "TabGroup";
    /**
     * This alias is used in the FROM clause and in the Reference back to the group's id inside
     * join criteria, so the two must agree.
     */
    private static final String TAB_GROUP = "TG";
    /**
     * Guava's memoize builds the DAO on the first get() and returns that same object afterward.
     * The public constructor can still create extra instances.
     */
    private static final Supplier<TabGroupDAO> DAO_SUPPLIER = Suppliers.memoize(new Supplier<TabGroupDAO>(){
        @Override
        public TabGroupDAO get() {
            return new TabGroupDAO();
        }
    });

    public static TabGroupDAO get() {
        return DAO_SUPPLIER.get();
    }

    public TabGroupDAO() {
        super(TabGroup.class, TYPE);
        // TabGroups and TabTabGroups are evicted from the query cache together.
        getDAOSupport().associateQueryCache(TabTabGroupDAO.get());
    }

    public DbObjectMap getMap() {
        return AnnotationMappingFactory.getMap(TabGroup.class);
    }

    /**
     * This method loads tabGroup by tabTabGroupId.
     */
    public TabGroup loadByTabTabGroupId(Id tabTabGroupId) throws PersistenceRuntimeException, KeyNotFoundException
    {
        SimpleJoinQuery query = new SimpleJoinQuery(getMap(),TAB_GROUP);
        query.setSingleObject(true);

        // Inner-joins the TabTabGroup map as "TTG". The two criteria keep only the link row with
        // the given id and tie its tabGroupId to TG.id, which yields the one group that link
        // points to.
        Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner,TabTabGroupDAO.get().getMap(),"TTG",false).getCriteria();
        CriterionBuilder m = c.createBuilder("TTG");
        c.add(m.equal("id",tabTabGroupId));
        c.add(m.equal("tabGroupId", new Reference(TAB_GROUP,"id")));
        // The result goes into the query cache. Because the constructor ties this DAO's cache to
        // TabTabGroupDAO's, changes to link rows also evict it.
        query.setCacheable(true);
        return getDAOSupport().load(query);
    }

    /**
     * This method loads all the enabled tabGroups.
     */
    public List<TabGroup> loadEnabledTabGroups() {
        // Only rows whose enabled flag is true are returned, sorted by position.
        SimpleSelectQuery q = new SimpleSelectQuery(getMap(),TAB_GROUP);
        Criteria crit = q.getCriteria();
        CriterionBuilder activityBuilder = crit.createBuilder();
        crit.add(activityBuilder.equal("enabled",true));
        q.addOrderBy("position");
        q.setCacheable(true);
        return getDAOSupport().loadList(q);
    }

    /**
     * This method loads all the Ordered list Of tabGroups.
     */
    public List<TabGroup> loadOrderedTabGroupsList() {
        // Unlike loadEnabledTabGroups, this applies no filter, so disabled groups are included.
        SimpleSelectQuery q = new SimpleSelectQuery(getMap(),TAB_GROUP);
        q.addOrderBy("position");
        q.setCacheable(true);
        return getDAOSupport().loadList(q);
    }

    /**
     * The SQL comes from an external query file at the given path. This DAO supplies the map for
     * unmarshalling and binds userId and entitlementUid by name. The query is not marked cacheable
     * here.
     */
    public List<TabGroup> loadAllForUser(Id userId, String entitlementUid)
    {
      ExternalQueryFactory qFactory = ExternalQueryFactory.getInstance();
      ExternalSelectQuery query= qFactory.loadSelect("portal/tab_tabgroup/loadAllTabGroupsForUser");
      query.addMap(getDAOSupport().getMap());
      query.setValue("userId", userId);
      query.setValue("entitlementUid", new StringWrapper(entitlementUid,false));
      return getDAOSupport().loadList(query);
    }

    /**
     * Uses the same external-query pattern as loadAllForUser, with only the tab id bound. The
     * result is not marked cacheable.
     */
    public List<TabGroup> loadParentTabGroups(Id tabId)
    {
      ExternalQueryFactory qFactory = ExternalQueryFactory.getInstance();
      ExternalSelectQuery query = qFactory.loadSelect("portal/tab_tabgroup/loadParentTabGroupsByTabId");
      query.addMap(getDAOSupport().getMap());
      query.setValue("tabId", tabId);
      return getDAOSupport().loadList(query);
    }

    /**
     * This method persist the tab group.
     */
    @Override
    public void persist(TabGroup t) throws PersistenceRuntimeException {
        // Only an insert query is supplied and the modification query is absent, so persisting
        // always goes through tab_group_cr, which assigns the group's id.
        Query query = new TabGroupInsertQuery(t);
        getDAOSupport().persist(t, Optional.of(query), getDAOSupport().absentModificationQuery());
    }

    /**
     * This method delete the tabGroup using Id.
     */
    @Override
    public void deleteById(final Id id) throws PersistenceRuntimeException {
        
        // The id is captured from the final parameter and bound as the single input p1 of
        // tab_group_rm.
        StoredProcedureQuery query = new StoredProcedureQuery("tab_group_rm", new String[]{"p1"})
        {
            protected void marshallParams(CallableStatement stmt) throws SQLException
            {
                Bb5Util.setId(stmt, 1, id);
            }
        };

        // The row is removed before the cache flush. If the flush fails, the delete has already
        // happened and the caller gets a PersistenceRuntimeException that carries the group's
        // external id.
        getDAOSupport().delete(id, query);
        
        //flush the inst roles of the tab group from the cache
        try
        {
            NavigationCache.getInstance().flushInstRolesByTabGroupId(id);
        }
        catch (Exception e)
        {
            final String msg = "Error flushing TabGroupInstRoles from Cache. tabGroupId: ";
            throw new PersistenceRuntimeException(msg + id.toExternalString(), e);
        }
    }

    /**
     * Reposition a TabGroup.
     * 
     * @param tabGrpId - the ID of the TabGroup to reposition
     * @param newPos   - the new position for the TabGroup
     */
    public void repositionTabGroup(Id tabGrpId, int newPos)
    {
      RepositionTabGroupQuery query = new RepositionTabGroupQuery(tabGrpId, newPos);
      DAOSupport<TabGroup> daoSupport = getDAOSupport();
      // Runs through the evict-all path rather than a per-object one, so cached position-ordered
      // lists are not reused after the move.
      daoSupport.executeAndEvictAll(query);
    }

    /**
     * Wraps the reposition_tab_group procedure with two named inputs. Their positions come from
     * the order of the addInputParameter calls, so the group key is bound first and the new
     * position second.
     */
    private static class RepositionTabGroupQuery extends StoredProcedureQuery
    {
      private final  Id _tabGroupId;
      private final int _newPosition;
      
      public RepositionTabGroupQuery(Id tabGrpId, int newPos)
      {
        super("reposition_tab_group");

        addInputParameter("tab_group_pk1");
        addInputParameter("new_position");

        _tabGroupId = tabGrpId;
        _newPosition = newPos;
      }
      
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
          // Positions are looked up by name instead of hard-coded, so they stay correct as long as
          // the names match the ones registered in the constructor.
          Bb5Util.setId(stmt, getColumnPosition("tab_group_pk1"), _tabGroupId);
          DbUtil.setInteger(stmt, getColumnPosition("new_position"), _newPosition);
      }
    }

    /**
     * Insert query for tab groups.
     */
    private static class TabGroupInsertQuery extends StoredProcedureQuery {
        private final TabGroup t;

        public TabGroupInsertQuery(TabGroup tabGroup) {
            // Binds seven inputs in this order, then pk1 as an output. marshallParams sets indexes
            // 1 to 7 by number, so its order must follow this array.
            super("tab_group_cr", new String[]{"ext_ref", "enabled_ind", "position", "label", "allow_add_personal_tab_ind", "allow_add_system_tab_ind", "restrict_to_roles"});
            addOutputParameter("pk1");
            t = tabGroup;
        }

        @Override
        protected void marshallParams(CallableStatement stmt) throws SQLException {
            // ext_ref and label are bound as national strings through the database handle, while
            // the flags and the position use plain setters.
            DbUtil.setNString(_bbDatabase, stmt, 1, t.getExtRef());
            // Boolean fields are stored as "Y" or "N". For example, a disabled group sends "N" at
            // index 2.
            stmt.setString(2, t.isEnabled() ? "Y" : "N");
            stmt.setInt(3, t.getPosition());
            DbUtil.setNString(_bbDatabase, stmt, 4, t.getLabel());
            stmt.setString(5, t.isAllowAddPersonalTab() ? "Y" : "N");
            stmt.setString(6, t.isAllowAddSystemTab() ? "Y" : "N");
            stmt.setString(7, t.isRestrictToRoles() ? "Y" : "N");
            // The out parameter is registered only when results do not come back as a result set.
            // The two processResults overloads cover each mode.
            if (!getUseResultSet()) {
                stmt.registerOutParameter(getColumnPosition("pk1"), Types.BIGINT);
            }
        }

        @Override
        public void processResults(ResultSet rst) throws SQLException, PersistenceException
        {
            // Reads the generated key from the result-set column pk1 and stores it as a TabGroup
            // id on the object that was passed to persist.
            Id tabGrpId = Id.generateId(TabGroup.DATA_TYPE, rst.getLong("pk1"));
            t.setId(tabGrpId);
        }

        @Override
        public void processResults(CallableStatement stmt) throws PersistenceException, SQLException {
            // In the out-parameter mode, the key is read from the pk1 position on the callable
            // statement and set on the same object.
            Id tabGrpId = Id.generateId(TabGroup.DATA_TYPE, stmt.getLong(getColumnPosition("pk1")));
            t.setId(tabGrpId);
        }
    }

}
