/*
 * Picks, for one student, the child result with the highest or lowest normalized score from a list
 * of child cumulative gradings. evaluate asks each child for its result and drops missing and
 * exempt ones. It returns CORRUPT at the first corrupt child and otherwise hands the rest to
 * Result.max or Result.min. getCumulativeItemIdSet unions the children's item ids, and
 * toLocaleString builds a localized formula text from the two flags and each child's own text.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaxMinGrading implements CumulativeGrading,
                                      RunningBareElementGrading
{
  /**
   * True selects the maximum, false the minimum.
   */
  private final boolean _max;
  private final List<CumulativeGrading> _elements;
  /**
   * In running mode, null-score children are left out instead of being counted as zero.
   */
  private final boolean _running;

  public MaxMinGrading(List<CumulativeGrading> elements,
                         boolean max,
                         boolean running)
  {
    _elements = elements;
    _max = max;
    _running = running;
  }

  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData,
                                        Set<Id> previousItemIds)
  throws CyclicDependencyException
  {
    // With no children there are no items, and this is signalled by null rather than an empty set.
    if (_elements == null || _elements.size() <= 0)
    {
      return null;
    }

    Set<Id> idSet = new HashSet<Id>();

    for (CumulativeGrading element : _elements)
    {
      // Children that report null add nothing, and ids shared by several children collapse in the
      // set.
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
    List<Result> results = new ArrayList<Result>();

    for (CumulativeGrading element : _elements)
    {
      Result result = element.evaluate(studentId, bookData, previousItemIds);
      if (result == null)
      {
        continue;
      }

      if (result.isCorrupt())
      {
        return Result.CORRUPT;
      }

      // Running mode skips ungraded children; exempt children are skipped in either mode.
      if ((result.isNullScore() && _running) || result.isExempt())
      {
        continue;
      }

      if (result.isNullScore())
      {
        // Outside running mode an ungraded child counts as a zero, so it can win a minimum. This
        // changes the child's own Result object, and setScore also clears its null flag.
        result.setScore(0.0);
      }

      results.add(result);
    }

    // Null tells the caller that no child counted.
    if (results.size() == 0)
      return null;

    if (results.size() == 1)
      return results.get(0);

    // Selection compares normalized scores, so 45/50 (0.9) beats 8/10 (0.8) for a maximum, and the
    // chosen Result keeps its own points possible; ties keep the earlier child.
    if (_max)
      return Result.max(results);
    else
      return Result.min(results);
  }

  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");
    if (_elements.isEmpty())
      return bundle.getString("formula.empty");

    // The default key covers the non-running minimum, and the three checks below pick the other
    // combinations.
    String header = "formula.0.minimum";
    if (_max && _running)
    {
      header = "formula.0.running_maximum";
    }
    if (_max && !_running)
    {
      header = "formula.0.maximum";
    }
    if (!_max && _running)
    {
      header = "formula.0.running_minimum";
    }
    header = bundle.getString(header);
    StringBuilder sb = new StringBuilder();
    for (CumulativeGrading element : _elements)
    {
      sb.append(element.toLocaleString(bookData)).append(", ");
    }
    String elementsStr = sb.toString();
    // Drops the trailing ", " left after the last child.
    if (elementsStr.length() > 0)
      elementsStr = elementsStr.substring(0, elementsStr.length() - 2);
    return bundle.getString("formula.selected", new String[] { header, elementsStr });
  }

  public List<CumulativeGrading> getElements()
  {
    return _elements;
  }


  public boolean isRunning()
  {
    return _running;
  }
}
