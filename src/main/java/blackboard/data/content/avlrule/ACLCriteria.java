/*
 * Holds an availability criterion of the ACL type, whose data is three lists of predicates for
 * groups, portal roles and users. Each list lives in the shared attribute map under its own key,
 * so these getters and setters only read and replace whole lists. The superclass constructor runs
 * first and sets the rule type to null; this constructor then sets it to ACL.
 */
package blackboard.data.content.avlrule;

import java.util.List;

public class ACLCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = 4566768831910852119L;

  /**
   * Creates a new ACLCriteria object.
   */
  public ACLCriteria()
  {
    /*create persistent bb attributes*/
    _bbAttributes.setBbEnum(AvailabilityCriteriaDef.RULE_TYPE, RuleType.ACL);
    // The three predicate attributes are declared here with no list given, so a getter called
    // before its setter returns whatever the attribute store holds by default.
    _bbAttributes.setObject(AvailabilityCriteriaDef.GROUP_PREDICATES);
    _bbAttributes.setObject(AvailabilityCriteriaDef.PORTAL_ROLE_PREDICATES);
    _bbAttributes.setObject(AvailabilityCriteriaDef.USER_PREDICATES);
  }

  /**
   * @return List<ACLGroupPredicate>
   */
  public List<ACLGroupPredicate> getGroupPredicates()
  {
    // The cast is unchecked, so the list's element type is only as right as the list passed to the
    // matching setter.
    return (List<ACLGroupPredicate>) _bbAttributes.getObject(AvailabilityCriteriaDef.GROUP_PREDICATES);
  }

  /**
   * @param predicates - List<ACLGroupPredicate>
   */
  public void setGroupPredicates(List<ACLGroupPredicate> predicates)
  {
    _bbAttributes.setObject(AvailabilityCriteriaDef.GROUP_PREDICATES, predicates);
  }

  /**
   * @return List<ACLPortalRolePredicate>
   */
  public List<ACLPortalRolePredicate> getPortalRolePredicates()
  {
    return (List<ACLPortalRolePredicate>) _bbAttributes.getObject(AvailabilityCriteriaDef.PORTAL_ROLE_PREDICATES);
  }

  /**
   * @param predicates - List<ACLPortalRolePredicate>
   */
  public void setPortalRolePredicates(List<ACLPortalRolePredicate> predicates)
  {
    _bbAttributes.setObject(AvailabilityCriteriaDef.PORTAL_ROLE_PREDICATES, predicates);
  }

  /**
  * @return List<ACLUserPredicate>
  */
  public List<ACLUserPredicate> getUserPredicates()
  {
    return (List<ACLUserPredicate>) _bbAttributes.getObject(AvailabilityCriteriaDef.USER_PREDICATES);
  }

  /**
   * @param predicates - List<ACLUserPredicate>
   */
  public void setUserPredicates(List<ACLUserPredicate> predicates)
  {
    _bbAttributes.setObject(AvailabilityCriteriaDef.USER_PREDICATES, predicates);
  }

}
