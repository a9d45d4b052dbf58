/*
 * Loads the groups of a course through an annotation-built GroupView map under the alias grp,
 * either alone or with each group's membership attached. The member-loading variant runs the same
 * course query, then calls GroupMembershipViewDAO once per group, so the number of queries grows
 * with the number of groups.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GroupView;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.List;

public class GroupViewDAO extends SimpleDAO<GroupView>
{

  private static final String GRADEBOOK_GROUP ="grp";
  public static GroupViewDAO get()
  {
    return new GroupViewDAO();
  }

  public GroupViewDAO()
  {
    super(GroupView.class, "Groups");
  }

  private DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(GroupView.class);
    return map;
  }
 
  public List<GroupView> getGroupsByCourse(Id courseId)
                                                throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_GROUP);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    // Filters only on courseId equality; no ordering is added.
    crit.add(activityBuilder.equal("courseId",
        courseId));
    
    return getDAOSupport().loadList(q);
  }
  
  public List<GroupView> getGroupsByCourseWithMembers(Id courseId)
                                           throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_GROUP);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId",
        courseId));
    
    List<GroupView> groups = getDAOSupport().loadList(q);
    
    // With no groups, the membership DAO is never created. Otherwise, three groups mean three
    // further membership queries, and each result is set on its group through setMembership.
    if (!groups.isEmpty())
    {
      GroupMembershipViewDAO dao = GroupMembershipViewDAO.get();
      
      for (GroupView group : groups)
      {
        group.setMembership(dao.getMembershipByGroupId(group.getId()));
      }
    }
    
    return groups;
  }
  
}
