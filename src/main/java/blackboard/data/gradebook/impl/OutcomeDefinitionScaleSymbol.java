package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * An OutcomeDefinitionScaleSymbol refers to a specific scale symbol. The OutcomeDefinitionScale uses these symbols to determine grades.
 * Each scale symbol belongs to an OutcomeDefinitionScale, identified by its scale id. Each scale symbol also has a lower and upper bound
 * represented by percentages. The value of the percentage is considered to be inclusive for both the upper and the lower values.
 *
 * @see blackboard.data.gradebook.impl.OutcomeDefinitionScale
 */
public class OutcomeDefinitionScaleSymbol extends BbObject
{
  private static final long serialVersionUID = -5961004085848306728L;

  public static final DataType DATA_TYPE = new DataType(OutcomeDefinitionScaleSymbol.class);

  protected static final float LOWER_BOUND  = 0.0f;
  protected static final float UPPER_BOUND  = 100.0f;
  /**
   * NaN marks the translation as not yet computed, so getAbsoluteTranslation derives it from the
   * bounds on first read.
   */
  protected static final float ABSOLUTE_TRANSLATION  = Float.NaN;

  /**
   * Initializes a new OutcomeDefinitionScaleSymbol instance.
   *
   */
  public OutcomeDefinitionScaleSymbol()
  {
    // A new symbol belongs to no scale until setScaleId is called, and covers the full 0 to 100
    // range with no translation.
    _bbAttributes.setId("ScaleId", Id.UNSET_ID);
    _bbAttributes.setString("Symbol", null);
    _bbAttributes.setFloat("LowerBound", LOWER_BOUND);
    _bbAttributes.setFloat("UpperBound", UPPER_BOUND);
    _bbAttributes.setFloat("AbsoluteTranslation", ABSOLUTE_TRANSLATION);
  }

  /**
   * Returns the <code>DataType</code> of OutcomeDefinitionScaleSymbol.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns the ID of the OutcomeDefinitionScale that this symbol is a member of.
   */
  public Id getScaleId()
  {
    return _bbAttributes.getId("ScaleId");
  }

  /**
   * Sets the ID of the OutcomeDefinitionScale that this symbol is a member of. <br/>
   * This is used to relate the symbol back to the scale.
   *
   * @param id
   *          the id of the OutcomeDefinitionScale that this symbol is a member of
   */
  public void setScaleId(Id id)
  {
    _bbAttributes.setId("ScaleId", id);
  }

  /**
   * Determines whether a given score is within this scale symbol's range.
   *
   * @param score
   *          score to check
   * @return true if the score is within this scale symbol's range, false if not
   */
  public boolean inRange(float score)
  {
    float lowerBound = getLowerBound();
    float upperBound = getUpperBound();

    // Both bounds are inclusive, so a score exactly on a shared boundary matches two adjacent
    // symbols. A NaN score or bound fails both comparisons and never matches.
    if ((score >= lowerBound) && (score <= upperBound)) return true;

    return false;
  }

  // STRING PERSISTENCE METHODS

  /**
   * Gets the symbol associated with this scale symbol.
   *
   * @return the symbol associated with this scale symbol
   */
  public String getSymbol()
  {
    return _bbAttributes.getString("Symbol");
  }

  /**
   * Sets this scale symbol's stringified representation.
   *
   * @param symbol
   *          this scale symbol's stringified representation
   */
  public void setSymbol(String symbol)
  {
    // Resets the bounds to 0 and 100 and clears the translation, not just the text, so calling
    // this on a configured symbol widens it to the full range.
    setSymbol(symbol, LOWER_BOUND, UPPER_BOUND, ABSOLUTE_TRANSLATION);
  }

  /**
   * Sets this scale symbol's stringified representation.
   *
   * @param symbol
   *          this scale symbol's stringified representation
   */
  public void setSymbol(String symbol, float lowerBound, float upperBound)
  {
    // Clears the translation to NaN so it is derived again from the new bounds.
    setSymbol(symbol, lowerBound, upperBound, ABSOLUTE_TRANSLATION);
  }

  /**
   * Sets this scale symbol's stringified representation and translation bounds.
   *
   * @param symbol
   *          this scale symbol's stringified representation
   */
  public void setSymbol(String symbol, float lowerBound, float upperBound, float absoluteTranslation)
  {
    _bbAttributes.setString("Symbol", symbol);
    _bbAttributes.setFloat("LowerBound", lowerBound);
    _bbAttributes.setFloat("UpperBound", upperBound);
    // Every overload ends here and writes all four attributes together, so the bounds and the
    // translation never come from separate calls.
    _bbAttributes.setFloat("AbsoluteTranslation", absoluteTranslation);
  }

  /**
   * Gets the lower bound that this symbol's range starts at
   *
   * @return The starting point for the scale symbol
   */
  public float getLowerBound()
  {
    return _bbAttributes.getFloat("LowerBound");
  }

  /**
   * Sets the lower bound that this symbol's range starts at
   *
   * @param lowerBound
   *          the new lower bound
   */
  public void setLowerBound(float lowerBound)
  {
    // Changing a bound does not touch a translation already computed or set, so that value can
    // fall outside the new range.
    _bbAttributes.setFloat("LowerBound", lowerBound);
  }

  /**
   * Gets the upper bound that this symbol's range stops at
   *
   * @return The stopping point for the scale symbol
   */
  public float getUpperBound()
  {
    return _bbAttributes.getFloat("UpperBound");
  }

  /**
   * Sets the upper bound that this symbol's range stops at
   *
   * @param upperBound
   *          the new upper bound
   */
  public void setUpperBound(float upperBound)
  {
    _bbAttributes.setFloat("UpperBound", upperBound);
  }

  /**
   * Gets the absolute translation average of this scale symbol
   *
   * @return absoluteTranslation the translation used for absolute scale symbol
   */
  public float getAbsoluteTranslation()
  {
    // Lazily fills in the midpoint the first time it is read. Once stored it is no longer NaN, so
    // later bound changes do not update it.
    if (_bbAttributes.getFloat("AbsoluteTranslation").isNaN()) calculateAbsoluteTranslation();

    return _bbAttributes.getFloat("AbsoluteTranslation");
  }

  /**
   * Sets the absolute translation average for this scale symbol
   *
   * @param absoluteTranslation the translation used for absolute scale symbol
   */
  public void setAbsoluteTranslation(float absoluteTranslation)
  {
    _bbAttributes.setFloat("AbsoluteTranslation", absoluteTranslation);
  }

  /**
   * Sets the absolute translation to the midpoint of the lower and upper bounds.
   */
  public void calculateAbsoluteTranslation()
  {
    // Used to calculate the absolute translation for this object
    float lowerBound = getLowerBound();
    float upperBound = getUpperBound();

    // Midpoint of the range, e.g. bounds 80 and 90 give 85.
    float absoluteTranslation = (lowerBound + upperBound) / 2;

    _bbAttributes.setFloat("AbsoluteTranslation", absoluteTranslation);
  }

}
