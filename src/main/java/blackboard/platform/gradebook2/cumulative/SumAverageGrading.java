/*
 * Combines the results of a list of child cumulative gradings into one total or average for a
 * student. evaluate collects each child's result, returns CORRUPT at the first corrupt child, and
 * skips missing and exempt ones. It accumulates in BigDecimal, and average mode averages
 * normalized scores and points possible and then rescales. getCumulativeItemIdSet unions the
 * children's items, and toLocaleString lists each child's text under a header chosen by the two
 * flags.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SumAverageGrading implements CumulativeGrading, RunningBareElementGrading
{
  private final List<CumulativeGrading> _elements;
  /**
   * True averages normalized child scores, and false adds raw scores.
   */
  private boolean _average = false;
  private final boolean _running;

  public SumAverageGrading(List<CumulativeGrading> elements,
                           boolean average, boolean running)
  {
    _elements = elements;
    _average = average;
    _running = running;
  }

  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
  throws CyclicDependencyException
  {
    // No children means no items, reported as null.
    if (_elements == null || _elements.size() <= 0)
    {
      return null;
    }

    Set<Id> idSet = new HashSet<Id>();

    for (CumulativeGrading element : _elements)
    {
      Set<Id> set = element.getCumulativeItemIdSet(bookData, previousItemIds);
      if (set != null)
      {
        idSet.addAll(set);
      }
    }
    return idSet;
  }

  public Result evaluate(Id studentId,
                         BookDataForCumulativeGrading bookData,
                         Set<Id> previousItemIds)
  throws CyclicDependencyException
  {
    int numItems = 0;
    BigDecimal sumBD = BigDecimal.valueOf(0.0);
    BigDecimal pointsBD = BigDecimal.valueOf(0.0);

    for (CumulativeGrading element : _elements)
    {
      Result result = element.evaluate(studentId, bookData, previousItemIds);

      // ignore null results
      if (result == null)
      {
        continue;
      }

      if (result.isCorrupt())
      {
        return Result.CORRUPT;
      }

      // ignore exempted result.
      if (result.isExempt())
      {
        continue;
      }

      // Running mode drops ungraded children, and average mode also drops children with 0 points
      // possible, whose normalized score would be a forced 0.
      if ((result.isNullScore() && _running) ||
          (_average && result.getPointsPossible() == 0.0))
      {
        continue;
      }

      // Outside running mode an ungraded child still adds its points, and its score adds 0 when it
      // was built from a null value.
      pointsBD = pointsBD.add(BigDecimal.valueOf(result.getPointsPossible()));
      numItems++;
      if (_average)
      {
        sumBD = sumBD.add(BigDecimal.valueOf(result.getNormalizedScore()));
      }
      else
      {
        sumBD = sumBD.add(BigDecimal.valueOf(result.getScore()));
      }
    }

    if (_average)
    {
      if (numItems > 0)
      {
        // Scale 15 with HALF_UP keeps non-terminating quotients such as 1/3 from throwing. For
        // example, children 8/10 and 45/50 give a normalized sum of 1.7 and points of 60, which
        // become 0.85 and 30.
        pointsBD = pointsBD.divide(BigDecimal.valueOf(numItems), 15, RoundingMode.HALF_UP);
        sumBD = sumBD.divide(BigDecimal.valueOf(numItems), 15, RoundingMode.HALF_UP);
      }
      // intValue truncates, so any averaged points below 1 take this branch and yield a null score
      // out of 100.
      if (pointsBD.intValue() == 0)
      {
        return new Result(null, 100);
      }
      // Rescales the mean ratio to the mean points, so 0.85 times 30 gives 25.5 of 30.
      double newSumPoints = sumBD.multiply(pointsBD).doubleValue();
      return new Result(newSumPoints, pointsBD.doubleValue());
    }
    // sum
    else
    {
      // The same truncation applies here: a total below 1 point yields a null score that keeps
      // that point total.
      if (pointsBD.intValue() == 0)
        return new Result(null, pointsBD.doubleValue());
      
      return new Result(sumBD.doubleValue(), pointsBD.doubleValue());
    }
  }

  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");
    if (_elements.isEmpty())
      return bundle.getString("formula.empty");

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
    StringBuilder sb = new StringBuilder();
    for (CumulativeGrading element : _elements)
    {
      sb.append(element.toLocaleString(bookData)).append(", ");
    }
    String elementsStr = sb.toString();
    // Removes the separator after the last child.
    if (elementsStr.length() > 0)
      elementsStr = elementsStr.substring(0, elementsStr.length() - 2);
    return bundle.getString("formula.selected", new String[] { header, elementsStr });
  }

  public List<CumulativeGrading> getElements()
  {
    return _elements;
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
