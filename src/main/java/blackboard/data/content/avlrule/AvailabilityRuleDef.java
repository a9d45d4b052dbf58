package blackboard.data.content.avlrule;

import blackboard.data.BbObjectDef;

/**
 * Attribute key names for AvailabilityRule. RULE_TYPE has the same string as the criteria key but
 * belongs to a different object.
 */
public interface AvailabilityRuleDef extends BbObjectDef
{
  /**
   * content id field
   */
  public static final String CONTENT_ID = "ContentId";

  /**
   * criteria field
   */
  public static final String CRITERIA = "Criteria";

  /**
   * rule type field
   */
  public static final String RULE_TYPE = "RuleType";

  /**
   * title field
   */
  public static final String TITLE = "Title";
}
