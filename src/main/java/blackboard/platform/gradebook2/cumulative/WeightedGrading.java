/*
 * Computes a weighted average of child cumulative gradings for one student. evaluate sums each
 * child's normalized score and points possible times its weight, then divides both by the total
 * weight of the counted children. The result is the averaged ratio applied to the averaged points.
 * A corrupt child ends evaluation with CORRUPT, while exempt children, and in running mode
 * ungraded or missing ones, are left out along with their weight. toLocaleString lists each child
 * with its weight shown as a percentage.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.Rounder;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class WeightedGrading implements CumulativeGrading
{
  private final Collection<WeightedCumulativeElement> _elements;
  private final boolean _running;

  public Collection<WeightedCumulativeElement> getElements()
  {
    return _elements;
  }

  public boolean isRunning()
  {
    return _running;
  }

  public WeightedGrading(Collection<WeightedCumulativeElement> elements,
                         boolean running)
  {
    _running = running;
    _elements = elements;
  }

  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData,
                                        Set<Id> previousItemIds)
  throws CyclicDependencyException
  {
    if (_elements == null || _elements.size() <= 0)
    {
      return null;
    }

    Set<Id> idSet = new HashSet<Id>();

    for (WeightedCumulativeElement element : _elements)
    {
      Set<Id> set = element.getCumulativeGrading().getCumulativeItemIdSet(bookData, previousItemIds);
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
    BigDecimal normalizedScore = BigDecimal.valueOf(0.0);
    BigDecimal totalWeight = BigDecimal.valueOf(0.0);
    BigDecimal points = BigDecimal.valueOf(0.0);
    BigDecimal zero = BigDecimal.valueOf(0.0);
    boolean isNullScore = true;

    for (WeightedCumulativeElement element : _elements)
    {
      Result result = element.getCumulativeGrading().evaluate(studentId, bookData, previousItemIds);

      if (result != null && result.isCorrupt())
      {
        return Result.CORRUPT;
      }

      // Outside running mode a missing or ungraded child still counts its weight, which lowers the
      // average as a zero would.
      if ((result != null && result.isExempt()) || (_running && (result == null || result.isNullScore())))
        continue;

      BigDecimal weight = BigDecimal.valueOf(element.getWeight());


      // Only graded children add to the weighted score; ungraded ones contribute weight alone, and
      // they add points only when a result exists.
      if (result != null && !result.isNullScore())
      {
        normalizedScore = normalizedScore.add(BigDecimal.valueOf(result.getNormalizedScore()).multiply(weight));
        isNullScore = false;
      }

      totalWeight = totalWeight.add(weight);

      if (null != result)
      {
        points = points.add(BigDecimal.valueOf(result.getPointsPossible()).multiply(weight));
      }
    }

    // Weighted means: A 40/50 with weight 0.6 and B 15/20 with weight 0.4 give (0.8·0.6 +
    // 0.75·0.4)/1.0 = 0.78 and (50·0.6 + 20·0.4)/1.0 = 38. When no weight counted, both values
    // become zero.
    normalizedScore = (totalWeight.equals(zero) ? zero : normalizedScore.divide(totalWeight, 15, RoundingMode.HALF_UP));
    points = (totalWeight.equals(zero) ? zero : points.divide(totalWeight, 15, RoundingMode.HALF_UP));

    // compared by value, since the division above changes the scale
    if (points.compareTo(zero) == 0 && !totalWeight.equals(zero))
      points = totalWeight.multiply(BigDecimal.valueOf(100.0));
    // If the averaged points were zero while some weight counted, the lines above substitute total
    // weight times 100, for example 100 points for weights summing to 1.0. The score is the
    // averaged ratio times these points, so 0.78 of 38 gives 29.64.
    Result res = new Result(normalizedScore.multiply(points).doubleValue(), points.doubleValue());
    // The score is null only when no child had a score in running mode, or when no weight counted
    // at all. Outside running mode, all-ungraded children give a score of 0.
    res.setNullScore((isNullScore && _running) || totalWeight.equals(zero));
    return res;
  }

  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");
    if (_elements.isEmpty())
      return bundle.getString("formula.empty");

    String header = "formula.0.weighted";
    if (_running)
    {
      header = "formula.0.running_weighted";
    }
    header = bundle.getString(header);
    StringBuilder sb = new StringBuilder();
    for (WeightedCumulativeElement element : _elements)
    {
      sb.append(element.getCumulativeGrading().toLocaleString(bookData));
      // Weights are fractions shown as percentages, so 0.25 prints as 25% after Rounder.round.
      sb.append("(")
        .append(Rounder.round(element.getWeight() * 100))
        .append("%)");
      sb.append(", ");
    }
    String elementsStr = sb.toString();
    // Trims the ", " after the last child.
    if (elementsStr.length() > 0)
      elementsStr = elementsStr.substring(0, elementsStr.length() - 2);
    return bundle.getString("formula.selected", new String[] { header, elementsStr });
  }
}
