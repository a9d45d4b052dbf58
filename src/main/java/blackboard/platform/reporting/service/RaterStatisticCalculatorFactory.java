package blackboard.platform.reporting.service;

/**
 * Gives a rater statistic by name; "KrippendorffsAlpha" is the one there is.
 */
public class RaterStatisticCalculatorFactory
{
  /**
   * Matching is case-sensitive; any other name, null included, throws IllegalArgumentException.
   * Each call returns a new calculator.
   */
  public static RaterStatisticCalculator getInstance(String name)
  {
    if ("KrippendorffsAlpha".equals(name))
    {
      return new KrippendorffsAlpha();
    }
    throw new IllegalArgumentException("Unknown rater statistic: " + name);
  }

  /**
   * Krippendorff's alpha with the interval metric: 1 - observed / expected disagreement, over the
   * units rated by at least two raters. Full agreement (or no variation at all) gives 1.
   */
  private static final class KrippendorffsAlpha implements RaterStatisticCalculator
  {
    @Override
    public float calculate(float[][] ratings)
    {
      // Every row must be at least as long as the first. With no rows there are no units, and the
      // result is 1.
      int units = ratings.length == 0 ? 0 : ratings[0].length;
      double observed = 0;
      java.util.List<Float> pairable = new java.util.ArrayList<Float>();
      for (int u = 0; u < units; u++)
      {
        java.util.List<Float> values = new java.util.ArrayList<Float>();
        for (float[] rater : ratings)
        {
          if (!Float.isNaN(rater[u]))
          {
            values.add(rater[u]);
          }
        }
        // A unit with fewer than two ratings adds to neither disagreement.
        if (values.size() < 2)
        {
          continue;
        }
        // E.g. ratings 2 and 4 give 4 + 4 over 1, adding 8.
        observed += sumOfSquaredDifferences(values) / (values.size() - 1);
        pairable.addAll(values);
      }
      int n = pairable.size();
      double expected = n < 2 ? 0 : sumOfSquaredDifferences(pairable) / (n - 1);
      return expected == 0 ? 1f : (float) (1 - observed / expected);
    }

    /** The sum over all ordered pairs (i, j), i != j, of (v_i - v_j)^2. */
    private static double sumOfSquaredDifferences(java.util.List<Float> values)
    {
      double sum = 0;
      for (float a : values)
      {
        for (float b : values)
        {
          sum += (a - b) * (a - b);
        }
      }
      return sum;
    }
  }
}
