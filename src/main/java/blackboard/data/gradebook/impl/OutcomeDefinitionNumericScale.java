package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

/**
 * The object representing a scale used to grade outcome definitions
 */
public class OutcomeDefinitionNumericScale
    extends OutcomeDefinitionGenericScale
{
  ///////////////////////////////////////////////////////////////////////////
  // Constants (private)
  ///////////////////////////////////////////////////////////////////////////
  private static final long serialVersionUID = 2941482533435178378L;

  ///////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Creates a new numeric scale bounded by zero and the points possible
   * 
   * @param outcomeDefinition
   */
  public OutcomeDefinitionNumericScale(OutcomeDefinition outcomeDefinition)
  {
    // The outcome definition must be non-null, because it is dereferenced here and below.
    _translator = new FormulaTranslator(outcomeDefinition);
    // Raw scores run from 0 to the points possible. With 50 possible, 0 to 50 validates.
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
   * Not supported; always throws.
   * 
   * @param iScore the raw score
   */
  public float getScaledScore(float iScore)
  {
    throw new RuntimeException(
        "Need to put in a reasonable placeholder .. since we aren't currently support storing equations for grading-on-a-curve,etc.");
  }

  /**
   * Not supported; always throws.
   * @param score
   */
  public boolean validateScaledScore(float score)
  {
    throw new RuntimeException(
        "Need to put in a reasonable placeholder .. since we aren't currently support storing equations for grading-on-a-curve,etc.");
  }

  private static final DataType SCALE_TYPE = new DataType(OutcomeDefinitionNumericScale.class);
}
