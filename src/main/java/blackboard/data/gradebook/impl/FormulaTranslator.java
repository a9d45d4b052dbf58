package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Score translation driven by a formula. Only the raw-to-scaled direction does any work here.
 */
public class FormulaTranslator extends BbObject implements ScoreTranslator
{
  private static final long serialVersionUID = 5820436530188293273L;
  public static final DataType DATA_TYPE = new DataType(FormulaTranslator.class);
  
  /**
   * Stays null when the no-argument constructor is used, and getScaledScore then throws
   * NullPointerException.
   */
  private GradeStatEngine _engine = null;
  
  
  public FormulaTranslator() {
    
  }
  
  public FormulaTranslator(OutcomeDefinition od)
  {
    // Passes a null equation with the definition's possible as the upper bound for raw scores.
    this(null, od.getPossible());
  }
  
  public FormulaTranslator(String equation, float rawUpperBound)
  {
    _engine = new GradeStatEngine(equation, rawUpperBound);
  }
  /* (non-Javadoc)
   * @see blackboard.data.gradebook.impl.ScoreTranslator#raw2display(float)
   */
  
  @Override
  public String raw2display(float rawScore)
  {
    // Not supported: there is no transformation of a raw score through the formula for display.
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.data.gradebook.impl.ScoreTranslator#display2raw(String)
   */
  
  @Override
  public float display2raw(String displayScore)
  {
    // The formula translation always transforms raw scores to scaled ones
    return -1;
  }

  /* (non-Javadoc)
   * @see blackboard.data.gradebook.impl.ScoreTranslator#getScaledScore(float)
   */
  
  @Override
  public float getScaledScore(float rawScore)
  {
    return _engine.getScaledScore(rawScore);
  }

  /* (non-Javadoc)
   * @see blackboard.data.BbObject#getDataType()
   */
  
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }


}
