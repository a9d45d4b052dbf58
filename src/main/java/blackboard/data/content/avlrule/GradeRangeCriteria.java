/*
 * Extends the grade-completed criterion with minimum and maximum scores and a choice between raw
 * and percent ranges. The choice is stored only as the rule type. The constructors run in order:
 * the base sets the type to null, GradeCompletedCriteria sets GRADE_COMPLETED, and this class then
 * replaces it with a grade-range type.
 */
package blackboard.data.content.avlrule;

public class GradeRangeCriteria extends GradeCompletedCriteria
{
  private static final long serialVersionUID = -7148274364816015553L;

  public GradeRangeCriteria()
  {
    /*create persistent bb attributes*/
    _bbAttributes.setBbEnum(AvailabilityCriteriaDef.RULE_TYPE, AvailabilityCriteria.RuleType.GRADE_RANGE);
  }

  /**
   * true gives GRADE_RANGE_PERCENT and false gives GRADE_RANGE, the same as calling the
   * no-argument constructor and then setPercentRange.
   */
  public GradeRangeCriteria(boolean isPercent)
  {
    /*create persistent bb attributes*/
    _bbAttributes.setBbEnum(AvailabilityCriteriaDef.RULE_TYPE, (isPercent ? AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT : AvailabilityCriteria.RuleType.GRADE_RANGE));
  }


  /**
   * @param isPercent
   */
  public void setPercentRange(boolean isPercent)
  {
    // Switching the rule type also changes which branch copyCriteria and getIsBasicRule take; both
    // grade-range types land in the same branch.
    if (isPercent)
    {
      _bbAttributes.setBbEnum(AvailabilityCriteriaDef.RULE_TYPE, AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT);
    }
    else
    {
      _bbAttributes.setBbEnum(AvailabilityCriteriaDef.RULE_TYPE, AvailabilityCriteria.RuleType.GRADE_RANGE);
    }
  }



  /**
   * @return maxScore
   */
  public Float getMaxScore()
  {
    // The scores are nullable Floats that the base constructor sets to null, so either bound may
    // be absent.
    return (_bbAttributes.getFloat(AvailabilityCriteriaDef.MAX_SCORE));
  }

  /**
   * @param maxScore
   */
  public void setMaxScore(Float maxScore)
  {
    _bbAttributes.setFloat(AvailabilityCriteriaDef.MAX_SCORE, maxScore);
  }

  /**
   * @return minScore
   */
  public Float getMinScore()
  {
    return (_bbAttributes.getFloat(AvailabilityCriteriaDef.MIN_SCORE));
  }

  /**
    * @param minScore
    */
  public void setMinScore(Float minScore)
  {
    _bbAttributes.setFloat(AvailabilityCriteriaDef.MIN_SCORE, minScore);
  }
}
