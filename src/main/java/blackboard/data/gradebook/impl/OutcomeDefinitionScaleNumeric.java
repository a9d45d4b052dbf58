package blackboard.data.gradebook.impl;

/**
 * The object representing a scale used to grade outcome definitions
 * 
 * @see #getHTMLGrade(String, float, float)
 * @deprecated
 */
@Deprecated public class OutcomeDefinitionScaleNumeric
    extends OutcomeDefinitionScale
{
  private static final long serialVersionUID = 5020052332402292799L;

  public String getHTMLGrade(String values, float score, float possible)
  {
    // Only the score is shown, formatted by the locale-bound _gf. The values and possible
    // arguments are ignored.
    return getNumericGrade(score);
  }

  public String getTextGrade(String values, float score, float possible)
  {
    return getNumericGrade(score);
  }

  private String getNumericGrade(float score)
  {
    return _gf.formatPoints(score);
  }

}
