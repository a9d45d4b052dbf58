/*
 * Holds one computed grade: a score, the points possible, and flags for a missing score, exemption
 * and corruption. Cumulative gradings build these and read the normalized score (score divided by
 * points possible) to compare or combine them. They also return the shared EXEMPTED and CORRUPT
 * instances, whose setters throw. compareTo, equals, min and max all go by normalized score, while
 * ScoreComparator orders by raw score with missing scores first.
 */
package blackboard.platform.gradebook2.cumulative;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

public class Result
implements Comparable<Result>
{
  /**
   * Orders by raw score, not normalized score, with null scores before any real score and equal to
   * each other, so a 0 score and a null score differ.
   */
  static class ScoreComparator
  implements Comparator<Result>, Serializable
  {

    private static final long serialVersionUID = 2613963367527870974L;

    public int compare(Result r1, Result r2)
    {
      if (r1._nullScore && r2._nullScore)
      {
        return 0;
      }
      if (r1._nullScore)
      {
        return -1;
      }
      if (r2._nullScore)
      {
        return 1;
      }
      return Double.compare(r1._score , r2._score);
    }
  }

  /**
   * Shared instance whose setters throw UnsupportedOperationException so callers cannot change it;
   * it has 0 points possible and a null score.
   */
  public static final Result EXEMPTED = new Result(true, false)
  {

    @Override
    public void setCorrupt(boolean corrupt)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setExempt(boolean exempt)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setPointsPossible(double pointsPossible)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setScore(double score) 
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setNullScore(boolean isNullScore) 
    {
      throw new UnsupportedOperationException("Violating immutability");
    }      
  };

  /**
   * Shared corrupt marker, which the gradings here return as soon as any child result is corrupt.
   */
  public static final Result CORRUPT = new Result(false, true)
  {
    @Override
    public void setCorrupt(boolean corrupt)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setExempt(boolean exempt)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setPointsPossible(double pointsPossible)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setScore(double score) 
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setNullScore(boolean isNullScore) 
    {
      throw new UnsupportedOperationException("Violating immutability");
    }      
  };

  private double _score = 0;
  private double _pointsPossible;
  /**
   * A new Result counts as ungraded until a score is set.
   */
  private boolean _nullScore = true;
  private boolean _exempt = false;
  private boolean _corrupt = false;

  /**
   * Flag-only results keep points possible at 0 and the score null.
   */
  public Result(boolean isExempt, boolean isCorrupt)
  {
    _exempt = isExempt;
    _corrupt = isCorrupt;
  }

  public Result(Double scoreValue, double points)
  {
    if (scoreValue != null)
    {
      _score = scoreValue;
    }
    _pointsPossible = points;
    // A null score leaves _score at 0, so getScore gives 0 for an ungraded result.
    _nullScore = (scoreValue == null);
  }

  public double getPointsPossible()
  {
    return _pointsPossible;
  }

  public void setPointsPossible(double pointsPossible)
  {
    _pointsPossible = pointsPossible;
  }

  public double getScore()
  {
    return _score;
  }

  public void setScore(double score)
  {
    // Setting any score, including 0, marks the result as graded.
    _nullScore = false;
    _score = score;
  }

  public double getNormalizedScore()
  {
    // Zero points possible gives 0 instead of dividing by zero, so a 5-point score on a 0-point
    // item normalizes to 0.
    if (_pointsPossible == 0)
    {
      return 0;
    }
    return (_score / _pointsPossible);
  }

  public int compareTo(Result o)
  {
    Result result = o;

    double thisNormalized = this.getNormalizedScore();
    double otherNormalized = result.getNormalizedScore();

    // NumberUtils.compare returns -1, 0 or 1, which is passed straight through; 8/10 and 40/50
    // compare equal because both normalize to 0.8.
    if (NumberUtils.compare(thisNormalized, otherNormalized) == 0)
    {
      return 0;
    }
    else if (NumberUtils.compare(thisNormalized, otherNormalized) == 1)
    {
      return 1;
    }
    else
    {
      return -1;
    }
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality depends on normalized score alone, so 8/10 equals 40/50 whatever their flags.
    Result result = (Result) o;

    double thisNormalized = this.getNormalizedScore();
    double otherNormalized = result.getNormalizedScore();

    if (NumberUtils.compare(thisNormalized, otherNormalized) == 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  public boolean isNullScore()
  {
    return _nullScore;
  }

  public void setNullScore(boolean nullScore)
  {
    _nullScore = nullScore;
  }

  public static Result min(List<Result> results)
  {
    // The list must hold at least one result, and the strict comparison keeps the first of several
    // equal scores.
    Result min = results.get(0);
    for (Result result : results)
    {
      if (min.getNormalizedScore() > result.getNormalizedScore())
      {
        min = result;
      }
    }
    return min;
  }

  public static Result max(List<Result> results)
  {
    // Same rules as min: the list must be non-empty, and the first of several equal scores wins.
    Result max = results.get(0);
    for (Result result : results)
    {
      if (max.getNormalizedScore() < result.getNormalizedScore())
      {
        max = result;
      }
    }
    return max;
  }

  public boolean isExempt()
  {
    return _exempt;
  }

  public void setExempt(boolean exempt)
  {
    _exempt = exempt;
  }

  public boolean isCorrupt()
  {
    return _corrupt;
  }

  public void setCorrupt(boolean corrupt)
  {
    _corrupt = corrupt;
  }
}
