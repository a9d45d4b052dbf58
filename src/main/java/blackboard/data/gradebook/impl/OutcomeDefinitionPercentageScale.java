package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

/**
 * The object representing a scale used to grade outcome definitions
 */
public class OutcomeDefinitionPercentageScale
    extends OutcomeDefinitionGenericScale
{
  ////////////////////////////////////////////////////////////////////////////
  // Constants (private)
  ////////////////////////////////////////////////////////////////////////////
  private static final long serialVersionUID = 5968265862919406064L;

  ////////////////////////////////////////////////////////////////////////
  // Instantiate a NEW scale for this line item
  ////////////////////////////////////////////////////////////////////////
  private static final DataType SCALE_TYPE = new DataType(OutcomeDefinitionPercentageScale.class);

  /** The upper and lower score bound for the scaled score for a percentage */
  private static final float PERCENTAGE_SCALED_UPPER_BOUND = 1.0f;
  /**
   * Scaled percentages are fractions, not hundreds. 85% is 0.85.
   */
  private static final float PERCENTAGE_SCALED_LOWER_BOUND = 0f;

  ///////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Creates a new percentage scale bounded by zero and the points possible
   * 
   * @param outcomeDefinition
   */
  public OutcomeDefinitionPercentageScale(OutcomeDefinition outcomeDefinition)
  {
    // The outcome definition must be non-null. Raw scores run from 0 to its points possible.
    _translator = new PercentageTranslator(outcomeDefinition);
    setRawScoreUpperBound(outcomeDefinition.getPossible());
    setRawScoreLowerBound(0f);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Inherited methods
  ///////////////////////////////////////////////////////////////////////////
  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  public DataType getDataType()
  {
    return SCALE_TYPE;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Public methods
  ///////////////////////////////////////////////////////////////////////////
  /**
   * @param iScore
   *          the raw score being mapped to a percentage
   * @return a scaled score (0-1)
   */
  public float getScaledScore(float iScore)
  {
    // Delegates to the PercentageTranslator built in the constructor.
    return _translator.getScaledScore(iScore);
  }

  /**
   * Validates whether a scaled score is valid (0-1)
   * 
   * @param score
   * @return true if the score lies within 0-1
   */
  public boolean validateScaledScore(float score)
  {
    // Inclusive 0 to 1. In getViewString, any score in this range counts as already scaled and is
    // not converted, even on a scale with 10 possible.
    return ((score >= PERCENTAGE_SCALED_LOWER_BOUND) && (score <= PERCENTAGE_SCALED_UPPER_BOUND));
  }

}
