package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Provides a 4 point scale translator to provide the GPA equivalent for the
 * score
 */
public class FourPointGpaTranslator extends FormulaTranslator
{
  /**
   * Constructor that accepts an outcome definition
   * 
   * @param outcomeDefinition
   */
  public FourPointGpaTranslator(OutcomeDefinition outcomeDefinition)
  {
    // Passing null as the formula string leaves the equation to the superclass; the outcome
    // definition must still be non-null because the delegated constructor dereferences it.
    this(null, outcomeDefinition);
  }

  /**
   * Constructor that accepts a formula string and an outcome definition
   * 
   * @param equationStr
   * @param outcomeDefinition
   */
  public FourPointGpaTranslator(String equationStr, OutcomeDefinition outcomeDefinition)
  {
    // The superclass receives the points possible as its scale bound, so the definition cannot be
    // null here.
    super(equationStr, outcomeDefinition.getPossible());
    _outcomeDefinition = outcomeDefinition;
  }
  
  /**
   * No args constructor.
   */
  public FourPointGpaTranslator()
  {

  }
  
  @Override
  public String raw2display(float rawScore)
  {
  	NumberFormat f = NumberFormat.getInstance();
  	
    // We don't want to show >3 digits right of the decimal point
    f.setMaximumFractionDigits(3);
    
    // The input rawScore will be out of _outcomeDefinition.getPossible(); convert it to
    // the 4 point scale.
    float gpa = (rawScore / _outcomeDefinition.getPossible()) * 4;
    // With possible 50 and a raw score of 40, the value is 40 / 50 * 4 = 3.2, formatted as "3.2";
    // a possible of 0 yields Infinity or NaN rather than an exception.
    return f.format(gpa);
  }

  @Override
  public float display2raw(String displayScore) 
  {
    // Parsing uses the default locale, matching the formatter in raw2display, so the decimal
    // separator must agree between the two.
    NumberFormat f = NumberFormat.getInstance();
    try
    {
      Number n = f.parse(displayScore);
      // This is the inverse of raw2display: "3.2" with possible 50 gives 3.2 * 50 / 4 = 40.
      float rawScore = n.floatValue() * _outcomeDefinition.getPossible() / 4;
      return rawScore;
    }
    catch (ParseException e)
    {
      // Unparseable input is reported as NaN rather than thrown, so callers must check with
      // Float.isNaN.
      return Float.NaN;
    }
    
  }
  
  @Override
  public float getScaledScore(float rawScore)
  {
    float result = super.getScaledScore(rawScore);
    // The superclass result is divided by 4, bringing a value on the four point scale down to a
    // fraction of one.
    return result/4.0f;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * The data type is keyed on FormulaTranslator, not this subclass, so persistence treats it as a
   * formula translator.
   */
  public static final DataType DATA_TYPE = new DataType(FormulaTranslator.class);
  private static final long serialVersionUID = 3155259175606573514L;

  /**
   * The outcome definition associated with this scale
   * 
   */
  protected OutcomeDefinition _outcomeDefinition = null;
}
