package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Performs grading using a category like Essays, etc. Optionally:
 * 1) filter to a grading period (aka 'Grading Period grades')
 * 2) highest or lowest (aka 'MaxMin')
 * 3) drop highest or lowest N items
 */
public class CategoryGrading  implements CumulativeGrading
{    
  /**
   * HIGHEST and LOWEST return one item's result and skip dropping; DEFAULT sums or averages after
   * any drops.
   */
  public enum Settings { DEFAULT, LOWEST, HIGHEST };
  
  private CategoryGrading.Settings _settings = Settings.DEFAULT;
  private final int _lowDrop;
  private final int _highDrop;
  private final boolean _running;
  private final boolean _average;
  private final boolean _exclude;
  private final Id _categoryId;
  private final Id _gradingPeriodId;
  /**
   * Set only by the averaging constructor; the summing constructor leaves it false.
   */
  private boolean _proportional;
  private final Set<Id> _excludeSubList;
  
  /**
   * Cumulative category grading.
   * 
   * @param categoryId the id of the category that we are going to calculate
   * @param gradingPeriodId the id of the grading period that we are going to compute for
   * @param running if we are doing a cumulative, in this case, everything is filtered to be graded for the
   * grading period
   * @param proportional if this is true then we need to use points weighted average, else we are just using regular average
   * @param settings this could be highest, lowest or default
   * @param low the lower bound in this case, we are going to exclude lowest x item from the grade items
   * @param high the upper bound in this case, we are going to exclude highest x item from the grade items
   * @param condition this is the conditional setting for the current condition, if this is true, we are not going to
   * include this category for calculation
   * @param sub the list of grade items that we are going to exclude
   */
  public CategoryGrading(Id categoryId, Id gradingPeriodId, boolean running, boolean proportional, CategoryGrading.Settings settings, int low, int high, boolean condition, Set<Id> sub)
  {
    _categoryId = categoryId;
    _settings = settings;
    _lowDrop = low;
    _highDrop = high;
    _proportional = proportional;
    _running = running;
    // This constructor makes an averaging calculation, so only items flagged for averages count,
    // per isGradeItem(!_average).
    _average = true;
    _gradingPeriodId = gradingPeriodId;
    _exclude = condition;
    _excludeSubList = sub;
  }

  /**
   * Cumulative category grading.
   * 
   * @param categoryId the id of the category that we are going to calculate
   * @param gradingPeriodId the id of the grading period that we are going to compute for
   * @param running if we are doing a cumulative, in this case, everything is filtered to be graded for the
   * grading period
   * @param settings this could be highest, lowest or default
   * @param dropLow the lower bound in this case, we are going to exclude lowest x item from the grade items
   * @param dropHigh the upper bound in this case, we are going to exclude highest x item from the grade items
   * @param condition this is the conditional setting for the current condition, if this is true, we are not going to
   * include this category for calculation
   * @param sub the list of grade items that we are going to exclude
   */
  public CategoryGrading(
    Id categoryId, Id gradingPeriodId, boolean running, CategoryGrading.Settings settings, int dropLow,
    int dropHigh, boolean condition, Set<Id> sub)
  {
    // A summing calculation: isGradeItem(true) lets every grade item count, and the result is a
    // total.
    _average = false;
    _categoryId = categoryId;
    _running = running;
    _gradingPeriodId = gradingPeriodId;
    _settings = settings;
    _lowDrop = dropLow;
    _highDrop = dropHigh;
    _exclude = condition;
    _excludeSubList = sub;
  }
  
  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
  {
    HashSet<Id> idSet = new HashSet<Id>(bookData.getCategoryGradeItems(_categoryId));
    // Keeps this set consistent with the item filtering in evaluate.
    idSet.removeAll(_excludeSubList);
    return idSet;
  }

  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
  {
    if (_exclude)
    {
      // An excluded category gives no result at all, not a zero.
      return null;
    }

    List<Id> categoryItemIds = bookData.getCategoryGradeItems(_categoryId);
    Map<Id, GradeWithAttemptScore> studentScores = bookData.getByStudent(studentId);

    List<Result> results = new ArrayList<Result>();

    for (Id itemId : categoryItemIds)
    {
      if (_excludeSubList.contains(itemId))
        continue;
      GradableItem item = bookData.getItem(itemId);
      //if we are doing the average calculation, we need to include the grade item with includeInAverage or else we just
      //include all the grade items
      if (item.isGradeItem(!_average))
      {
        // With a grading period set, items in other periods, including those with none, are
        // skipped.
        if (_gradingPeriodId != null && !_gradingPeriodId.equals(item.getGradingPeriodId()))
        {
          continue;
        }

        GradeWithAttemptScore score = null;
        if (studentScores != null)
        {
          score =  studentScores.get(item.getId());
        }

        if (MaxMinAllGrading.isIgnored(item, score, _running, bookData.isCalculateReadyToPostGrade()))
        {
          continue;
        }

        if (score == null)
        {
          // missing score treated as zero and included in normalized score
          results.add(new Result(0D, item.getPoints()));
        }
        else
        {
          if (score.isCorrupt())
          {
            // One corrupt score marks the whole category corrupt, and the remaining items are not
            // checked.
            return Result.CORRUPT;
          }
          else
          {
            results.add(new Result(score.getScoreValue(bookData.isCalculateReadyToPostGrade()), item.getPoints()));
          }
        }
      }
    }

    // If no values exist in the results, return null.
    if (results.isEmpty())
    {
      return null;
    }

    if (_settings == Settings.HIGHEST)
    {
      return max(results, _average);
    }

    if (_settings == Settings.LOWEST)
    {
      return min(results, _average);
    }

    if ((_lowDrop + _highDrop) > 0)
    {
      // if the total number of items is not more than the number requested to drop, then
      // dropping will give an empty set.
      if (results.size() <= (_lowDrop + _highDrop))
      {
        return null;
      }
      else
      {
        // Sort the results
        Collections.sort(results);

        // then drop highest and lowest
        if(_highDrop > 0)
        {
          dropHighest(results);
        }

        if(_lowDrop > 0)
        {
          dropLowest(results);
        }
      }
    }
    
    // And finally, if the results are now empty, then return null.
    if (results.isEmpty())
    {
      return null;
    }

    // Return the AVG or SUM
    if (!_average)
    {
      return computeSum(results);
    }
    // Returns null sooner when no item counts, so computeAverage never divides by zero items.
    return computeAverage(results);
  }

  private Result computeSum(List<Result> results)
  {
    BigDecimal sumBD = BigDecimal.valueOf(0D);
    BigDecimal pointsBD = BigDecimal.valueOf(0D);

    // Now get the total values
    for (Result result : results)
    {
      sumBD = sumBD.add(BigDecimal.valueOf(result.getScore()));
      pointsBD = pointsBD.add(BigDecimal.valueOf(result.getPointsPossible()));
    }
      
    return new Result(sumBD.doubleValue(), pointsBD.doubleValue());    
  }
  
  /**
   * Proportional: the sum of scores over the sum of possible points. Otherwise: the mean of
   * normalized scores. Either ratio is then scaled by the mean possible points. Example: 8/10 and
   * 30/50 proportional give 38/60 times 30 = 19 out of 30.
   */
  private Result computeAverage(List<Result> results) {
    BigDecimal sumBD = BigDecimal.valueOf(0D);
    BigDecimal avgRatioBD = BigDecimal.valueOf(0D);
    BigDecimal pointsPossibleBD = BigDecimal.valueOf(0D);

    // Now get the average values
    for (Result result : results)
    {
      if (_proportional)
      {
        sumBD = sumBD.add(BigDecimal.valueOf(result.getScore()));
        avgRatioBD = avgRatioBD.add(BigDecimal.valueOf(result.getPointsPossible()));
      }
      else
      {
        sumBD = sumBD.add(BigDecimal.valueOf(result.getNormalizedScore()));
        avgRatioBD = avgRatioBD.add(BigDecimal.valueOf(1));
      }

      // PointsPossible is the average
      pointsPossibleBD = pointsPossibleBD.add(BigDecimal.valueOf(result.getPointsPossible()));
    }

    // Divides with 15 decimals and HALF_UP, since BigDecimal division throws on non-terminating
    // results.
    pointsPossibleBD = pointsPossibleBD.divide(BigDecimal.valueOf(results.size()), 15, RoundingMode.HALF_UP);
      
    // When every item has zero possible points in proportional mode, avgRatioBD is zero and the
    // division throws ArithmeticException.
    return new Result(sumBD.divide(avgRatioBD, 15, RoundingMode.HALF_UP).multiply(pointsPossibleBD).doubleValue(), pointsPossibleBD.doubleValue());
  }

  private void dropLowest(List<Result> results)
  {
    for (int i = 0; i < _lowDrop; i++)
    {
      // Removing index 0 each time works because the list is sorted ascending.
      results.remove(0);
    }
  }

  private void dropHighest(List<Result> results)
  {
    for (int i = 0; i < _highDrop; i++)
    {
      results.remove(results.size() - 1);
    }
  }

  /**
   * Compares normalized scores so items out of different point totals are comparable; ties keep
   * the earliest result.
   */
  private Result min(List<Result> results, boolean bAvg)
  {
    Result min = results.get(0);

    for (Result result : results)
    {
      if (min.getNormalizedScore() > result.getNormalizedScore())
      {
        min = result;
      }
    }

    if (!bAvg)
    {
      return min;
    }

    // Averaging mode rescales to a percentage, e.g. normalized 0.8 becomes 80 out of 100; summing
    // mode returns the raw result.
    return new Result(min.getNormalizedScore() * 100D, 100D);
  }

  private Result max(List<Result> results, boolean bAvg)
  {
    Result max = results.get(0);

    for (Result result : results)
    {
      if (max.getNormalizedScore() < result.getNormalizedScore())
      {
        max = result;
      }
    }

    if (!bAvg)
    {
      return max;
    }

    return new Result(max.getNormalizedScore() * 100D, 100D);
  }

  @Override
  public String toLocaleString(BookData bookData)
  {
    GradebookType cat = bookData.getGradebookType(_categoryId);
    if (cat == null)
    {
      // "?" stands in when the category is not found in the book data.
      return "?";
    }
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook_type");
    // The category title is used as a key into the gradebook_type bundle.
    return bundle.getString(cat.getTitle());
  }

  public boolean isExclude()
  {
    return _exclude;
  }

  public Id getCategoryId()
  {
    return _categoryId;
  }

  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public boolean isProportional()
  {
    return _proportional;
  }

  public CategoryGrading.Settings getSettings()
  {
    return _settings;
  }

  public int getLowDrop()
  {
    return _lowDrop;
  }

  public int getHighDrop()
  {
    return _highDrop;
  }

  public boolean isRunning()
  {
    return _running;
  }

  public boolean isAverage()
  {
    return _average;
  }
}
