package blackboard.data.content.avlrule;

import blackboard.data.BbObjectDef;

/**
 * Attribute key names for criteria, shared by every criteria subclass and by the ACL predicate
 * lists.
 */
public interface AvailabilityCriteriaDef extends BbObjectDef
{

  /**
   * end date field
   */
  public static final String END_DATE = "EndDate";

  /**
   * logic operator field
   */
  public static final String LOGIC_OPERATOR = "LogicOperator";

  /**
   * maximum score field
   */
  public static final String MAX_SCORE = "MaxScore";

  /**
   * minimum score field
   */
  public static final String MIN_SCORE = "MinScore";

  /**
   * negate field
   */
  public static final String NEGATE = "Negate";

  /**
   * outcome definition id field
   */
  public static final String OUTCOME_DEFINITION_ID = "OutcomeDefinitionId";

  /**
   * rule id field
   */
  public static final String RULE_ID = "RuleId";

  /**
   * reviewed content id field
   */
  public static final String REVIEWED_CONTENT_ID = "ReviewedContentId";

  /**
   * rule type field
   */
  public static final String RULE_TYPE = "RuleType";

  /**
   * start date field
   */
  public static final String START_DATE = "StartDate";

  /**
   * ACL GROUP PREDICATES
   */
  public static final String GROUP_PREDICATES = "GroupPredicates";
  /**
   * ACL PORTAL ROLE PREDICATES
   */
  public static final String PORTAL_ROLE_PREDICATES = "PortalRolePredicates";
  /**
   * ACL USER PREDICATES
   */
  public static final String USER_PREDICATES = "UserPredicates";
}
