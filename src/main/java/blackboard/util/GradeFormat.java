package blackboard.util;

import blackboard.platform.gradebook2.Rounder;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * Provides a class to format numbers in a locale-specific way.
 */
public final class GradeFormat
{
  /*
  /*----------------------------------------------------------------------------
  -----
  -----     Constants
  -----
   */
  public static final int MAX_PRECISION     = 5;
  /**
   * HALF_UP so that, for example, 2.345 at two places becomes 2.35 rather than following banker's
   * rounding.
   */
  public static final RoundingMode ROUNDING_MODE  = RoundingMode.HALF_UP;
  private static final int DECIMAL_PLACE    = 2;
  /*
  /*----------------------------------------------------------------------------
  -----
  -----     Fields
  -----
   */
  private NumberFormat _ptFormat = null;
  private NumberFormat _percentFormat = null;
  /*
  /*----------------------------------------------------------------------------
  -----
  -----     Constructors
  -----
   */
  /**
   * Private constructor; use {@link #getInstance(BbLocale)}.
   */
  private GradeFormat(BbLocale locale)
  {
    // Format for percentage
    _percentFormat = locale.getPercentFormat();
    // The two-digit limit is the default; formatPoints may raise the points limit later.
    _percentFormat.setMaximumFractionDigits(DECIMAL_PLACE);

    // Format for points
    _ptFormat = locale.getNumberFormat();
    _ptFormat.setMaximumFractionDigits(DECIMAL_PLACE);
  }
  /*
  /*----------------------------------------------------------------------------
  -----
  -----     Public Methods
  -----
   */
  /**
   * Return a new instance for the given locale
   * 
   * @param locale
   * @return new instance
   */
  public static GradeFormat getInstance(BbLocale locale)
  {
    return new GradeFormat(locale);
  }

  /**
   * Return a new instance based on current locale
   * 
   * @return new instance
   */
  public static GradeFormat getInstance()
  {
    return getInstance(LocaleManagerFactory.getInstance().getLocale());
  }

  /**
   * Return the points format based on current locale
   *
   * @return The number format
   */
  public NumberFormat getPointFormat()
  {
    return _ptFormat;
  }

  /**
   * Return the percent format based on current locale
   *
   * @return The percent format
   */
  public NumberFormat getPercentFormat()
  {
    return _percentFormat;
  }

  /**
   * Returns the given value formatted according to the points format (see {@link #getPointFormat()}).
   * 
   * @param points The points to be formatted.
   * @return The formatted points string.
   */
  public final String formatPoints(Double points)
  {
    // A null value is formatted as zero.
    float fPoints = 0.0f;
    if (points != null)
    {
      fPoints = points.floatValue();
    }
    return formatPoints(fPoints);
  }

  /**
   * Returns the given value formatted according to the points format (see {@link #getPointFormat()}).
   * 
   * @param points The points to be formatted.
   * @return The formatted points string.
   */
  public final String formatPoints(Float points)
  {
    float fPoints = 0.0f;
    if (points != null)
    {
      fPoints = points.floatValue();
    }
    return formatPoints(fPoints);
  }
  
  /**
   * Returns the given value formatted according to the points format (see {@link #getPointFormat()}).
   * 
   * @param points The points to be formatted.
   * @return The formatted points string.
   */
  public final String displayFormatPoints(float points)
  {
    return formatPoints(points);
  }
  
  /**
   * Returns the given value formatted according to the points format (see {@link #getPointFormat()}).
   * 
   * @param points The points to be formatted.
   * @return The formatted points string.
   */
  public final String formatPoints(
      float          points      )
  {
    // Going through Float.toString keeps the float's short decimal form; 0.1f becomes "0.1"
    // instead of 0.100000001490116.
    String ptsStr = Float.toString(points);
    double ptsDouble = Double.parseDouble(ptsStr);
    
    int precision = DECIMAL_PLACE;
    // Picks the fewest places, from 2 to 5, that reproduce the value within 1e-6. 1.125 takes 3
    // places, 1.12345 takes 5.
    double theMaximumPrecision = 1e-6;
    if (Math.abs(Rounder.round(ptsDouble) - ptsDouble) < theMaximumPrecision)
    {
      precision = 2;
    }
    else if (Math.abs(Rounder.round3(ptsDouble) - ptsDouble) < theMaximumPrecision)
    {
      precision = 3;
    }
    else if (Math.abs(Rounder.round4(ptsDouble) - ptsDouble) < theMaximumPrecision)
    {
      precision = 4;
    }
    else
    {
      precision = MAX_PRECISION;
    }

    if (precision != DECIMAL_PLACE)
    {
      // This changes the shared points format, and it is never reset, so later calls and
      // getPointFormat users keep the wider limit.
      getPointFormat().setMaximumFractionDigits(precision);
    }

    BigDecimal bd = new BigDecimal(ptsStr);
    bd = bd.setScale(precision, ROUNDING_MODE);
    String retVal = getPointFormat().format(bd.doubleValue());
    return retVal;
  }
}
