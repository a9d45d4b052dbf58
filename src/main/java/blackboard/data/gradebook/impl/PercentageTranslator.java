package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.text.NumberFormat;
import java.text.ParseException;

public class PercentageTranslator extends FormulaTranslator
{
  private static final long serialVersionUID = 5612629442260207998L;

  /** The DataType for PercentageTranslator */
  public static final DataType DATA_TYPE = new DataType(FormulaTranslator.class);

  /** The OutcomeDefinition whose score is being scaled. */
  protected OutcomeDefinition _outcomeDefinition = null;

  /**
   * Creates an empty instance of PercentageTranslator
   */
  public PercentageTranslator()
  {}

  /**
   * Creates an instance of PercentageTranslator for the specified outcome definition.
   *
   * @param outcomeDefinition
   *          the outcome definition whose score is being translated
   */
  public PercentageTranslator(OutcomeDefinition outcomeDefinition)
  {
    // This overload needs a non-null outcome definition, because its possible value is read in the
    // chained constructor.
    this(null, outcomeDefinition);
  }

  /**
   * Creates an instance of PercentageTranslator with a given equation having the specified outcome definition.
   *
   * @param equationStr
   *          the equation string used in calculating scores.
   * @param outcomeDefinition
   *          the outcome definition whose score is being translated
   */
  public PercentageTranslator(String equationStr, OutcomeDefinition outcomeDefinition)
  {
    super(equationStr, outcomeDefinition.getPossible());

    _outcomeDefinition = outcomeDefinition;
  }

  /*** GRADE LOOKUPS ***/

  /**
   * {@inheritDoc}
   */
  @Override
  public String raw2display(float score)
  {
    NumberFormat f = NumberFormat.getInstance();
    f.setMaximumFractionDigits(2);
    // Shown as a percentage with at most two decimals in the default locale, e.g. 17 of 20 gives
    // 85. A possible of 0 gives infinity or NaN.
    float point = score / _outcomeDefinition.getPossible() * 100.0f;
    return f.format(point);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float display2raw(String score)
  {
    NumberFormat f = NumberFormat.getInstance();
    try
    {
      Number n = f.parse(score);
      // Reverses raw2display, e.g. "85" with possible 20 gives 17.
      float raw = n.floatValue() * _outcomeDefinition.getPossible() / 100.0f;
      return raw;
    }
    catch(ParseException e)
    {
      // NaN tells the caller the text was not a number.
      return Float.NaN;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getScaledScore(float score)
  {
    float result = super.getScaledScore(score);
    // Turns the parent's scaled score into a fraction, e.g. 85 becomes 0.85.
    return result / 100;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
