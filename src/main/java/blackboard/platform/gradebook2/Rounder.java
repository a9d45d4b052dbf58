package blackboard.platform.gradebook2;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds grade values half up to a fixed number of decimal places (2 by default).
 */
public final class Rounder
{
  private Rounder()
  {
  }

  public static double round(double value)
  {
    return round(value, 2);
  }

  public static double round3(double value)
  {
    return round(value, 3);
  }

  public static double round4(double value)
  {
    return round(value, 4);
  }

  public static double round5(double value)
  {
    return round(value, 5);
  }

  private static double round(double value, int places)
  {
    // NaN and infinities have no decimal form and are returned as they are.
    if (Double.isNaN(value) || Double.isInfinite(value))
    {
      return value;
    }
    // BigDecimal.valueOf uses the double's shortest decimal form, so 2.675 becomes 2.68. new
    // BigDecimal(2.675) holds the binary value just below and would give 2.67.
    return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
  }
}
