/*
 * Loads membership view rows for one group, querying through an object map built from
 * GroupMembershipView's annotations under the alias groupMem.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GroupMembershipView;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.List;

public class GroupMembershipViewDAO extends SimpleDAO<GroupMembershipView>
{
  private static final String GRADEBOOK_GROUP_Member ="groupMem";
  /**
   * Returns a new DAO on every call.
   */
  public static GroupMembershipViewDAO get()
  {
    return new GroupMembershipViewDAO();
  }

  public GroupMembershipViewDAO()
  {
    super(GroupMembershipView.class, "GroupMembership");
  }

  /**
   * Builds the map through AnnotationMappingFactory on each call; the query below uses this map
   * instead of getDAOSupport().getMap().
   */
  private DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(GroupMembershipView.class);
    return map;
  }

  public List<GroupMembershipView> getMembershipByGroupId(Id groupId)
                                              throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_GROUP_Member);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    // Filters only on groupId equality and adds no ordering.
    crit.add(activityBuilder.equal("groupId",
        groupId));
    return getDAOSupport().loadList(q);
  }

}
