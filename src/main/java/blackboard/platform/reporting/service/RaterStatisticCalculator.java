package blackboard.platform.reporting.service;

/**
 * A statistic of agreement between raters.
 */
public interface RaterStatisticCalculator
{
  /**
   * @param ratings one row per rater, one column per rated unit; Float.NaN where a rater did not
   *          rate a unit
   */
  public float calculate(float[][] ratings);
}
