/*
 * A GRADE_COMPLETED criterion that points to an outcome definition by Id. GradeRangeCriteria
 * extends this class, so the Id is also used by the grade-range types.
 */
package blackboard.data.content.avlrule;

import blackboard.persist.Id;

public class GradeCompletedCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = -7357054965144255385L;

  public GradeCompletedCriteria()
  {
    /*create persistent bb attributes*/
    _bbAttributes.setBbEnum(AvailabilityCriteriaDef.RULE_TYPE, AvailabilityCriteria.RuleType.GRADE_COMPLETED);
  }

  /**
   * @return Id
   */
  public Id getOutcomeDefinitionId()
  {
    return (_bbAttributes.getSafeId(AvailabilityCriteriaDef.OUTCOME_DEFINITION_ID));
  }

  /**
   * @param iOutcomeDefinitionId
   */
  public void setOutcomeDefinitionId(Id iOutcomeDefinitionId)
  {
    _bbAttributes.setId(AvailabilityCriteriaDef.OUTCOME_DEFINITION_ID, iOutcomeDefinitionId);
  }
}
