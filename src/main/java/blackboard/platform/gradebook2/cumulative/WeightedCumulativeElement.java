/*
 * Pairs a child grading with its weight. WeightedGrading scales that child's normalized score and
 * points possible by the weight and prints the weight times 100 as a percentage.
 */
package blackboard.platform.gradebook2.cumulative;

public class WeightedCumulativeElement
{
  private final CumulativeGrading _element;
  private final double _weight;

  public WeightedCumulativeElement(CumulativeGrading element,
                                   double weight)
  {
    _weight = weight;
    _element = element;
  }

  public CumulativeGrading getCumulativeGrading()
  {
    return _element;
  }

  public double getWeight()
  {
    return _weight;
  }

}
