/*
 * Reads and deletes the rows that link a tab group to institution roles. Lookups by group go
 * through NavigationCache first and hit the database only on a miss, storing the result afterward.
 * Lookups by role always query the database. Deleting by group removes the rows and then flushes
 * that group's cache entry.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.TabGroupInstRoles;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class TabGroupInstRolesDAO extends SimpleDAO<TabGroupInstRoles>{

    private static final String TAB_GROUP_INST_ROLES = "TGI";
    /**
     * @return -- new instance of TabGroupInstRolesDAO
     */
    public static TabGroupInstRolesDAO get() {
        // Each call returns a new DAO, unlike TabGroupDAO.get().
        return new TabGroupInstRolesDAO();
    }

    /**
     * Constructor without arguments.
     */
    public TabGroupInstRolesDAO() {
        super(TabGroupInstRoles.class,"TabGroupInstRoles");
    }

    /**
     * returns the associated DbObjectMap for TabGroupInstRoles.
     * @return map
     */
    public DbObjectMap getMap() {
        DbObjectMap map = AnnotationMappingFactory.getMap(TabGroupInstRoles.class);
        return map;
    }

    /**
     * This method loads the TabGroupInstRoles by TabGroup Id.
     */
    public List<TabGroupInstRoles> loadByTabGroupId(Id tabGroupId) {
        NavigationCache navCache = NavigationCache.getInstance();
        List<TabGroupInstRoles> tabGroupInstRoles = navCache.getInstRolesByTabGroupId(tabGroupId);
        // A null result means the group is not cached yet; any non-null list, even an empty one,
        // counts as a hit.
        if (tabGroupInstRoles == null)
        {
          SimpleSelectQuery q = new SimpleSelectQuery(getMap(),TAB_GROUP_INST_ROLES);
          Criteria crit = q.getCriteria();
          CriterionBuilder activityBuilder = crit.createBuilder();
          crit.add(activityBuilder.equal("tabGroupId",tabGroupId));
          tabGroupInstRoles = getDAOSupport().loadList(q);
          // A null or empty result is replaced with a new empty list. Groups with no roles are
          // then cached as an empty list, so later calls skip the query.
          if (CollectionUtils.isEmpty(tabGroupInstRoles))
          {
            tabGroupInstRoles = new ArrayList<TabGroupInstRoles>();
          }
          // A failure to store in the cache is only logged. The freshly loaded list is still
          // returned.
          try
          {
            navCache.putInstRolesInCache(tabGroupId, tabGroupInstRoles);
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logError("Error putting TabGroupInstRoles to Cache.", e);
          }
        }
        return tabGroupInstRoles;
    }

    /**
     * This method loads the TabGroupInstRoles by Institution Role Id.
     */
    public List<TabGroupInstRoles> loadByInstRoleId(Id institutionRoleId) {
        // Bypasses NavigationCache and queries the table on every call.
        SimpleSelectQuery q = new SimpleSelectQuery(getMap(),TAB_GROUP_INST_ROLES);
        Criteria crit = q.getCriteria();
        CriterionBuilder activityBuilder = crit.createBuilder();
        crit.add(activityBuilder.equal("institutionRoleId",institutionRoleId));
        List<TabGroupInstRoles> tabGroupInstRoles = getDAOSupport().loadList(q);
        return tabGroupInstRoles;
    }

    public void deleteByGroupId(Id groupId)
    {
       SimpleDeleteQuery q = new SimpleDeleteQuery(getMap());
       q.addWhere("tabGroupId", groupId);
       // The flush comes after the delete, so the next loadByTabGroupId reloads from the table
       // instead of returning the removed rows.
       getDAOSupport().delete(q);
       //flush the objects from Cache
       NavigationCache.getInstance().flushInstRolesByTabGroupId(groupId);
    }
}
