package blackboard.data.gradebook.impl;

/**
 * Scales raw scores against their upper bound, as a percentage (17 of 20 gives 85). Translators
 * are built with no equation, so the plain percentage is the only scaling.
 */
public class GradeStatEngine
{
  /**
   * A null equation means none was given; the message carries the equation's text.
   */
  private final String _equation;
  private final float _rawUpperBound;

  public GradeStatEngine(String equation, float rawUpperBound)
  {
    _equation = equation;
    _rawUpperBound = rawUpperBound;
  }

  public float getScaledScore(float rawScore)
  {
    if (_equation != null)
    {
      throw new UnsupportedOperationException("Score equations are not supported: " + _equation);
    }
    // An upper bound of 0 gives Infinity, or NaN for a raw score of 0, under float division.
    return rawScore / _rawUpperBound * 100.0f;
  }
}
