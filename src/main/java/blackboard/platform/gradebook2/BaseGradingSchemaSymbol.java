package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.validation.constraints.Length;

/**
 * Bounds are percentages that TABULAR compares against the score as a share of points possible.
 */
public class BaseGradingSchemaSymbol
      extends AbstractIdentifiable
{
  /**
   * The symbol
   */
  @Column(value = {"symbol"}, multiByte = true)
  private String _symbol;

  /**
   * The lower bound for the score
   */
  @Column("lower_bound")
  private Double _lowerBound;

  /**
   * The upper bound for the score
   */
  @Column("upper_bound")
  private Double _upperBound;

  /**
   * The absolute translation
   */
  @Column("absolute_translation")
  private Double _absoluteTranslation;

  /**
   * getAbsoluteTranslation()
   * 
   * @return the double value of absoluteTranslation
   */
  public double getAbsoluteTranslation()
  {
    // An unset value throws IllegalAccessError, which is an Error and not an Exception. A catch
    // (Exception) block will not stop it.
    if (_absoluteTranslation == null)
    {
      throw new IllegalAccessError();
    }
    return _absoluteTranslation;
  }

  /**
   * getDisplayAbsoluteTranslation()
   * 
   * @return the String value of absoluteTranslation for display
   */
  public String getDisplayAbsoluteTranslation()
  {
    if (_absoluteTranslation == null)
    {
      throw new IllegalAccessError();
    }
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatNumber(_absoluteTranslation);
  }

  /**
   * setAbsoluteTranslation
   * 
   * @param translation
   *          the absoluteTranslation to set
   */
  public void setAbsoluteTranslation(double translation)
  {
    // The numeric setters do not check the bounds against each other. Only the display setters do.
    _absoluteTranslation = translation;
  }

  /**
   * setDisplayAbsoluteTranslation
   * 
   * @param translation
   *          the absoluteTranslation to set
   */
  public void setDisplayAbsoluteTranslation(String translation)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // The value is parsed with the current locale, so "85,5" and "85.5" are read differently
    // depending on the user. No range check is applied.
    _absoluteTranslation = locale.parseNumber(translation);
  }

  /**
   * getLower Bound
   * 
   * @return the double value of lower bound
   */
  public double getLowerBound()
  {
    if (_lowerBound == null)
    {
      throw new IllegalAccessError();
    }
    return _lowerBound;
  }

  /**
   * getLower Bound
   * 
   * @return the String value of lower bound
   */
  public String getDisplayLowerBound()
  {
    if (_lowerBound == null)
    {
      throw new IllegalAccessError();
    }
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatNumber(_lowerBound);
  }

  /**
   * setLowerBound
   * 
   * @param bound
   *          the lower bound to set
   */
  public void setLowerBound(double bound)
  {
    _lowerBound = bound;
  }

  /**
   * setLowerBound
   * 
   * @param bound
   *          the lower bound to set
   */
  public void setDisplayLowerBound(String bound)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // The check applies only once the other bound is set, so the two bounds can be set in either
    // order.
    if (_upperBound != null)
    {
      // The new lower bound must be strictly below the upper bound. An equal value throws, and the
      // old value is left in place.
      if (!(locale.parseNumber(bound) < _upperBound))
      {
        throw new IllegalAccessError();
      }
    }
    _lowerBound = locale.parseNumber(bound);
  }

  /**
   * Returns the symbol
   * 
   * @return symbol
   */
  @Length(max = 32, message = "grading.schema.validation.symbol.length")
  public String getSymbol()
  {
    return _symbol;
  }

  /**
   * setSymbol
   * 
   * @param _symbol
   *          the symbol to set
   */
  public void setSymbol(String _symbol)
  {
    this._symbol = _symbol;
  }

  /**
   * getUpperBound
   * 
   * @return the double value of upper bound
   */
  public double getUpperBound()
  {
    if (_upperBound == null)
    {
      throw new IllegalAccessError();
    }
    return _upperBound;
  }

  /**
   * set upperBound
   * 
   * @param bound
   *          the upper bound to set
   */
  public void setUpperBound(double bound)
  {
    _upperBound = bound;
  }

  /**
   * set upperBound
   * 
   * @param bound
   *          the upper bound to set
   */
  public void setDisplayUpperBound(String bound)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    if (_lowerBound != null)
    {
      // The new upper bound must be strictly above the lower bound. An equal value throws, and the
      // old value is left in place.
      if (!(locale.parseNumber(bound) > _lowerBound))
      {
        throw new IllegalAccessError();
      }
    }
    _upperBound = locale.parseNumber(bound);
  }

  /**
   * getUpperBound
   * 
   * @return the String value of upper bound
   */
  public String getDisplayUpperBound()
  {
    if (_upperBound == null)
    {
      throw new IllegalAccessError();
    }
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatNumber(_upperBound);
  }

  /**
   * Get external id
   * 
   * @return external id
   */
  public String getExternalId()
  {
    return getId().toExternalString();
  }

}
