/*
 * Computes a student's total or average over all gradable items in the book, optionally limited to
 * one grading period, rather than over a chosen list of child gradings. evaluate walks the book's
 * items and skips those filtered out by isGradeItem, by the period, or by
 * MaxMinAllGrading.isIgnored. It accumulates points and scores for the rest, and average mode
 * averages each item's score ratio and its points. toLocaleString names the period when one is set
 * and can be found.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SumAverageAllGrading implements CumulativeGrading
{
  /**
   * Null means items of every grading period count.
   */
  private Id _gradingPeriodId;
  private final boolean _average;
  private final boolean _running;

  public SumAverageAllGrading(boolean average, boolean running)
  {
    _average = average;
    _running = running;
  }

  public SumAverageAllGrading(boolean average, boolean running,
                              Id gradingPeriodId)
  {
    _average = average;
    _running = running;
    _gradingPeriodId = gradingPeriodId;
  }

  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData,
                                        Set<Id> previousItemIds)
  throws CyclicDependencyException
  {
    // Every gradable item id is returned, without the grade-item, period or ignore filters that
    // evaluate applies, and previousItemIds is not consulted.
    HashSet<Id> idSet = new HashSet<Id>();

    for (GradableItem item : bookData.getGradableItems())
    {
      idSet.add(item.getId());
    }
    return idSet;
  }

  public Result evaluate(Id studentId,
                         BookDataForCumulativeGrading bookData,
                         Set<Id> previousItemIds)
  {
    // Get all the grade items for this book
    List<GradableItem> items = bookData.getGradableItems();
    Map<Id,GradeWithAttemptScore> studentScores = bookData.getByStudent(studentId);

    double sum = 0.0;
    double points = 0.0;
    boolean nullGrade = true;
    int numItems = 0;

    // Go through each and add its grade if a gradable item and that grade is not null
    for (GradableItem item : items)
    {
      // The flag passed is true in sum mode and false in average mode.
      if (!item.isGradeItem(!_average))
      {
        // only consider relevant items
        continue;
      }

      if (_gradingPeriodId != null &&
          !_gradingPeriodId.equals(item.getGradingPeriodId()))
      {
        // only consider items of the selected grading period
        continue;
      }

      GradeWithAttemptScore grade = null;
      if (studentScores != null)
      {
        grade = studentScores.get(item.getId());
      }

      // An item this check drops adds neither points nor score.
      if (MaxMinAllGrading.isIgnored(item, grade, _running, bookData.isCalculateReadyToPostGrade()))
      {
        continue;
      }

      // A counted item adds its points even when the student has no score for it, so it acts as a
      // zero.
      nullGrade = false;
      points += item.getPoints();
      numItems++;
      if (grade != null && grade.getScoreValue(bookData.isCalculateReadyToPostGrade()) != null)
      {
        double gradeToAdd = grade.getScoreValue(bookData.isCalculateReadyToPostGrade());
        if (_average)
        {
          // Each score becomes a ratio, so 30 of 40 adds 0.75, and a 0-point item adds 0.
          gradeToAdd = (item.getPoints() == 0.0) ?
                        0 : gradeToAdd / item.getPoints();
        }
        sum += gradeToAdd;
      }
    }

    // Return a result with the average results
    if (_average)
    {
      // Both sums are averaged: items 8/10 and 30/40 give sum 1.55 and points 50, which become
      // 0.775 and 25, so the result is 19.375 of 25.
      if (numItems > 0)
      {
        points /= (double) numItems;
        sum /= (double) numItems;
      }
      if (nullGrade)
      {
        // no item counted: null score out of 100 points
        return new Result(null, 100);
      }
      else
      {
        return new Result(sum * points, points);
      }
    }
    else
    {
      // Sum mode returns raw totals, such as 38 of 50 for the same items, or a null score with 0
      // points when nothing counted.
      return new Result(nullGrade ? null : sum, points);
    }
  }

  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

    String header = "formula.0.total";

    if (_average && _running)
    {
      header = "formula.0.running_average";
    }
    if (_average && !_running)
    {
      header = "formula.0.average";
    }
    if (!_average && _running)
    {
      header = "formula.0.running_total";
    }
    header = bundle.getString(header);

    // Falls back to the plain wording when the period id does not resolve to a grading period.
    if (_gradingPeriodId != null)
    {
      GradingPeriod gp = bookData.getGradingPeriod(_gradingPeriodId);
      if (gp != null)
      {
        return bundle.getString("formula.of_all_gp", new String[] { header, gp.getTitle() });
      }
    }

    return bundle.getString("formula.of_all", header);
  }

  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public boolean isAverage()
  {
    return _average;
  }

  public boolean isRunning()
  {
    return _running;
  }
}
