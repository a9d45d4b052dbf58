/*
 * Turns the criteria of an advanced list definition into one user query. getMembers goes from the
 * materialized list to its parent definition and wraps each user in a UserMLMember, while
 * countMembers counts the same users for a definition. loadUsers builds the query criterion by
 * criterion, and match turns one criterion into an IN, NOT IN, comparison or LIKE condition.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.role.impl.PortalRoleDbMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.AdvancedListDefinition;
import blackboard.platform.listmanager.ListCriterion;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.MaterializedListMember;
import blackboard.platform.listmanager.UserMLMember;
import blackboard.platform.listmanager.service.AdvancedMLMemberManager;
import blackboard.platform.listmanager.service.ListDefinitionManagerFactory;
import blackboard.platform.listmanager.service.ListManagementException;
import blackboard.platform.listmanager.service.MaterializedListDbLoader;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of advanced lists: the users that match every criterion of the list. A criterion on entity
 * "user" names either "institution_role" (the role id of the user's primary institution role) or an
 * attribute of the user mapping (for example "Email"); its values are alternatives.
 */
public class AdvancedMLMemberManagerImpl implements AdvancedMLMemberManager
{
  /**
   * Attribute name, matched ignoring case, that switches a criterion over to the joined role
   * table.
   */
  public static final String INSTITUTION_ROLE = "institution_role";

  @Override
  public List<MaterializedListMember> getMembers(Id matListId, DeployableInstrument.DuplicationTolerance scrubbingLevel,
      DeployableInstrument.DeploymentOptions[] deploymentOptions) throws PersistenceException
  {
    MaterializedList mList = MaterializedListDbLoader.Default.getInstance().loadById(matListId, null);
    // The cast assumes the parent definition is an advanced list; any other kind throws
    // ClassCastException.
    AdvancedListDefinition list =
        (AdvancedListDefinition) ListDefinitionManagerFactory.getInstance().loadById(mList.getParentListDefinitionId(), null);
    List<MaterializedListMember> result = new ArrayList<MaterializedListMember>();
    for (User user : loadUsers(list))
    {
      result.add(new UserMLMember(matListId, user));
    }
    return result;
  }

  @Override
  public Integer countMembers(AdvancedListDefinition list, DeployableInstrument.DuplicationTolerance scrubbingLevel,
      DeployableInstrument.DeploymentOptions[] deploymentOptions) throws PersistenceException
  {
    // Loads every matching user only to take the size, so a count costs as much as a full load.
    return loadUsers(list).size();
  }

  private List<User> loadUsers(AdvancedListDefinition list) throws PersistenceException
  {
    List<ListCriterion> listCriteria = list.getListCriteria(null);
    // No criteria means no members rather than every user, and no query runs.
    if (listCriteria.isEmpty())
    {
      return new ArrayList<User>();
    }
    SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
    Criteria criteria = query.getCriteria();
    boolean roleJoined = false;
    for (ListCriterion criterion : listCriteria)
    {
      // A non-user entity aborts the whole load before any query runs.
      if (!"user".equalsIgnoreCase(criterion.getEntityType()))
      {
        throw new ListManagementException("Unsupported criterion entity: " + criterion.getEntityType());
      }
      String attribute = criterion.getAttributeName();
      CriterionBuilder builder = criteria.createBuilder("u");
      if (INSTITUTION_ROLE.equalsIgnoreCase(attribute))
      {
        // Joins the role table at most once, even when several criteria name institution_role.
        if (!roleJoined)
        {
          // As an inner join it is added only when needed, so lists without a role criterion are
          // not narrowed to users with a role row.
          query.addJoin(SimpleJoinQuery.JoinType.Inner, PortalRoleDbMap.MAP, "r", "id", "PortalRoleId", false);
          roleJoined = true;
        }
        builder = criteria.createBuilder("r");
        // Example: EQUALS on institution_role with values A and B becomes an IN on RoleID of alias
        // r with A and B.
        attribute = "RoleID";
      }
      else if (null == UserDbMap.MAP.getMapping(attribute))
      {
        // Other attributes must be mapped in UserDbMap under the exact name given, unlike the
        // case-insensitive role check.
        throw new ListManagementException("Unsupported criterion attribute: " + attribute);
      }
      criteria.add(match(builder, attribute, criterion));
    }
    query.setSingleObject(true);
    query.run();
    return new QueryLoader<User>().getResults(query);
  }

  /**
   * Example: EQUALS with values A and B gives attribute IN (A, B); NOT_EQUALS wraps that IN in a
   * NOT.
   */
  private Criterion match(CriterionBuilder builder, String attribute, ListCriterion criterion)
  {
    List<String> values = criterion.getValues();
    switch (criterion.getOperator())
    {
      case EQUALS:
        return builder.in(attribute, values.toArray());
      case NOT_EQUALS:
        return builder.not(builder.in(attribute, values.toArray()));
      case GREATER_THAN:
        // Comparisons read only the first value, and an empty value list throws
        // IndexOutOfBoundsException.
        return builder.greaterThan(attribute, values.get(0));
      case LESS_THAN:
        return builder.lessThan(attribute, values.get(0));
      default:
        List<Criterion> likes = new ArrayList<Criterion>();
        for (String value : values)
        {
          // CONTAINS pads both sides with %, and any other operator reaching here pads only the
          // end: smith becomes %smith% or smith%. The per-value LIKEs are then ORed together.
          String pattern = (criterion.getOperator() == ListCriterion.Operator.CONTAINS ? "%" : "") + value + "%";
          likes.add(builder.like(attribute, pattern, true));
        }
        return builder.or(likes.toArray(new Criterion[likes.size()]));
    }
  }
}
