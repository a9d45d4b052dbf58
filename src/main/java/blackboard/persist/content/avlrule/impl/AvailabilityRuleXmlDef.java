package blackboard.persist.content.avlrule.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * XML element names for availability rules and their criteria.
 */
public interface AvailabilityRuleXmlDef extends CommonXmlDef
{
  /**
   * The main segment of the availability rule.
   */
  public static final String STR_XML_RULE = "RULE";
  /**
   * A bb5 id referencing the content object.
   */
  public static final String STR_XML_CONTENT_ID = "CONTENT_ID";
  /**
   * The type of rule we have.
   *
   */
  public static final String STR_XML_RULE_TYPE = "RULE_TYPE";
  /**
   * The title.
   */
  public static final String STR_XML_TITLE = "TITLE";
  /**
   * A List of criteria.
   */
  public static final String STR_XML_CRITERIA_LIST = "CRITERIA_LIST";
  /**
   * Criteria type. This
   * is an ENUM value.
   */
  public static final String STR_XML_CRITERIA_TYPE = "CRITERIA_TYPE";
  /**
   * criteria each of the concrete criteria classes pulls out some bits to make it's definition
   */
  public static final String STR_XML_ACL_CRITERIA = "ACL_CRITERIA";
  /**
   * List of bb5 ids of blackboard.data.user.User objects.
   */
  public static final String STR_XML_USERS = "USERS";
  /**
   * A bb5 id used to test membership in this
   * object.
   */
  public static final String STR_XML_USER_ID = "USER_ID";
  /**
   * List of bb5 ids of blackboard.data.acl.Group objects.
   */
  public static final String STR_XML_GROUPS = "GROUPS";
  /**
   * A bb5 id used to test membership in this
   * object.
   */
  public static final String STR_XML_GROUP_ID = "GROUP_ID";

  /**
   * Criteria to determine whether a Content has been "reviewed" by a User.
   *
   * ContentReviewedCriteria.java
   */
  public static final String STR_XML_CONTENT_REVIEWED_CRITERIA = "CONTENT_REVIEWED_CRITERIA";
  /**
   * Bb5 Id of a Content object. The content matching this Id (and not its contents)
   *  must have been reviewed by the User.
   */
  public static final String STR_XML_REVIEWED_CONTENT_ID = "REVIEWED_CONTENT_ID";

  /**
   *  Criteria to determine if a User has completed and been graded on a
   *  specific Content.
   *
   * GradeCompletedCriteria.java
   */
  public static final String STR_XML_GRADE_COMPLETED_CRITERIA = "GRADE_COMPLETED_CRITERIA";
    /**
     * Bb5 Id of a OutcomeDefinition object. The OutcomeDefinition matching this Id
     * must have been completed and been graded by the User.
     */
  public static final String STR_XML_OUTCOME_DEFINITION_ID = "OUTCOME_DEFINITION_ID";

  /**
   * Date range criteria.
   */
  public static final String STR_XML_DATE_RANGE_CRITERIA = "DATE_RANGE_CRITERIA";
  /**
   * Start and end of a DATE_RANGE_CRITERIA, matching the start_date and end_date columns.
   */
  public static final String STR_XML_START_DATE = "START_DATE";
  public static final String STR_XML_END_DATE = "END_DATE";

  /**
   * Criteria to determine whether a users grade score on a
   * GradableItem (gradebook) falls within a score range.
   *
   * GradeRangeCriteria.java
   */
  public static final String STR_XML_GRADE_RANGE_CRITERIA = "GRADE_RANGE_CRITERIA";
  /**
   * Bounds of a GRADE_RANGE_CRITERIA or GRADE_RANGE_PERCENT_CRITERIA, matching min_score and
   * max_score.
   */
  public static final String STR_XML_MIN_SCORE = "MIN_SCORE";
  public static final String STR_XML_MAX_SCORE = "MAX_SCORE";

 /**
 * Criteria to determine whether a users grade on a OutcomeDefinition falls
 * within a percent range.
 */
  public static final String STR_XML_GRADE_RANGE_PERCENT_CRITERIA = "GRADE_RANGE_PERCENT_CRITERIA";

  /**
   * The negate flag.
   */
  public static final String STR_XML_NEGATED = "NEGATED";
}
