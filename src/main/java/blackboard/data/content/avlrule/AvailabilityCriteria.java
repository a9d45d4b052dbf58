package blackboard.data.content.avlrule;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Base for every criteria type; each subclass constructor overwrites RULE_TYPE, which
 * AvailabilityRuleUtil uses to dispatch copies.
 */
public abstract class AvailabilityCriteria extends BbObject
{
  private static final long serialVersionUID = -657184078545730105L;

  /**
   * Criteria data type.
   */
  public static final DataType DATA_TYPE;

  /**
   * static initializer
   */
  static
  {
    // Every subclass shares this single DataType, since getDataType is not overridden below.
    DATA_TYPE = new DataType(AvailabilityCriteria.class);
  }

  /**
   * Creates a new <code>AvailabilityCriteria</code> instance.
   *
   */
  public AvailabilityCriteria()
  {
    // The rule type is null here, so only a subclass sets a real RuleType.
    _bbAttributes.setBbEnum(AvailabilityCriteriaDef.RULE_TYPE, null);
    _bbAttributes.setFloat(AvailabilityCriteriaDef.MAX_SCORE, null);
    _bbAttributes.setFloat(AvailabilityCriteriaDef.MIN_SCORE, null);
    // Every attribute of every criteria type is registered here, so each subclass instance carries
    // the unused fields too, left null or unset.
    _bbAttributes.setId(AvailabilityCriteriaDef.RULE_ID, Id.UNSET_ID);
    _bbAttributes.setId(AvailabilityCriteriaDef.REVIEWED_CONTENT_ID, Id.UNSET_ID);
    _bbAttributes.setId(AvailabilityCriteriaDef.OUTCOME_DEFINITION_ID, Id.UNSET_ID);
    _bbAttributes.setCalendar(AvailabilityCriteriaDef.START_DATE, null);
    _bbAttributes.setCalendar(AvailabilityCriteriaDef.END_DATE, null);
    // Not negated unless setNegated is called.
    _bbAttributes.setBoolean(AvailabilityCriteriaDef.NEGATE, false);
  }

  /**
  * @return AvailabilityCriteria.RuleType
  */
  public RuleType getRuleType()
  {
    return (RuleType) _bbAttributes.getBbEnum(AvailabilityCriteriaDef.RULE_TYPE);
  }

  /**
   * @return localized label of the rule type
   */
  public String getRuleTypeLabel() throws PersistenceException
  {
    // Can throw PersistenceException, because the label lookup goes through
    // AvailabilityCriteriaUtil.
    return (AvailabilityCriteriaUtil.getInstance().getLabel(getRuleType()));
  }

  /**
   * @return Id
   */
  public Id getRuleId()
  {
    return (_bbAttributes.getSafeId(AvailabilityCriteriaDef.RULE_ID));
  }

  /**
   * @param iRuleId  Id
   */
  public void setRuleId(Id iRuleId)
  {
    _bbAttributes.setId(AvailabilityCriteriaDef.RULE_ID, iRuleId);
  }

  /**
   * @return  boolean
   */
  public boolean getNegated()
  {
    return (_bbAttributes.getBoolean(AvailabilityCriteriaDef.NEGATE));
  }

  /**
   * @param negate  boolean
   */
  public void setNegated(boolean negate)
  {
    _bbAttributes.setBoolean(AvailabilityCriteriaDef.NEGATE, negate);
  }

  /**
   * Overrides getDataType
   * @return DataType
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    // All criteria subclasses report this same DataType.
    return DATA_TYPE;
  }

  /**
   * Defines type-safe enumeration for the criteria rule types.
   */
  public static final class RuleType extends BbEnum
  {
    /**
     * Membership (group, portal role or user) criteria.
     */
    public static final AvailabilityCriteria.RuleType ACL = new AvailabilityCriteria.RuleType("ACL");

    /**
     * Content reviewed within the context of content flows and adaptive release rules.
     */
    public static final AvailabilityCriteria.RuleType CONTENT_REVIEWED = new AvailabilityCriteria.RuleType("CONTENT_REVIEWED");

    /**
    * Date range within the context of content flows and adaptive release rules.
    */
    public static final AvailabilityCriteria.RuleType DATE_RANGE = new AvailabilityCriteria.RuleType("DATE_RANGE");

    /**
     * Grade range with a minimum and/or maximum score.
     */
    public static final AvailabilityCriteria.RuleType GRADE_RANGE = new AvailabilityCriteria.RuleType("GRADE_RANGE");

    /**
    * Grade completed.
    */
    public static final AvailabilityCriteria.RuleType GRADE_COMPLETED = new AvailabilityCriteria.RuleType("GRADE_COMPLETED");

    /**
    * Grade range with a minimum and/or maximum percentage score.
    */
    public static final AvailabilityCriteria.RuleType GRADE_RANGE_PERCENT = new AvailabilityCriteria.RuleType("GRADE_RANGE_PERCENT");

    /**
     * There is no default rule type; code that reads DEFAULT must handle null.
     */
    public static final AvailabilityCriteria.RuleType DEFAULT = null;

    /**
     * Create an instance of this enum from the field member's String name.
     * @param enumFieldName The name of field member identifying the enum
     */
    private RuleType(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Get a type safe enumerated array of allowed values.
     *
     * @return An array of the allowed values.
     */
    public static AvailabilityCriteria.RuleType[] getValues()
    {
      // The cast relies on BbEnum returning an array of this enum class.
      return ((RuleType[]) BbEnum.getValues(RuleType.class));
    }

    /**
     * Create an instance of this enum from the external String representation of the enum.
     * @param externalString
     * @return The instance of the enum
     * @throws IllegalArgumentException
     */
    public static AvailabilityCriteria.RuleType fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      // Throws IllegalArgumentException for an unknown string.
      return ((RuleType) BbEnum.fromExternalString(externalString, RuleType.class));
    }

    /**
     * Create an instance of this enum from the field member's String name.
     * @param fieldName
     * @return The instance of the enum
     */
    public static AvailabilityCriteria.RuleType fromFieldName(String fieldName)
    {
      return ((RuleType) BbEnum.fromFieldName(fieldName, RuleType.class));
    }
  }

}
