/*
 * Holds an inclusive range of Versions where either bound may be null, meaning no limit on that
 * side. Membership is decided by Version.compare, so legacy build numbers and pre-release tags
 * count. The bound order is checked only in the constructor, and the setters accept any value.
 */
package blackboard.platform.plugin;

public class VersionRange
{

  protected static final String LOWER_LESS_THAN_UPPER_MSG = "LowerBound %s must be less than or equal to UpperBound %s.";
  private Version _lowerBound;
  private Version _upperBound;


  public VersionRange(Version lowerBound, Version upperBound)
  {
    // Equal bounds are allowed, and a null on either side skips the check.
    if(lowerBound != null && upperBound != null &&
       lowerBound.compare(upperBound) == Version.GREATER_THAN)
    {
      throw new IllegalArgumentException(String.format(LOWER_LESS_THAN_UPPER_MSG, lowerBound, upperBound));
    }

    _lowerBound = lowerBound;
    _upperBound = upperBound;
  }

  public boolean isInRange(Version versionToCheck)
  {
    // Both ends are inclusive, so a version equal to a bound passes.
    if(_lowerBound != null && versionToCheck.compare(_lowerBound) == Version.LESS_THAN) return false;
    if(_upperBound != null && versionToCheck.compare(_upperBound) == Version.GREATER_THAN) return false;

    return true;
  }

  public Version getLowerBound()
  {
    return _lowerBound;
  }

  public void setLowerBound(Version lowerBound)
  {
    _lowerBound = lowerBound;
  }


  public Version getUpperBound()
  {
    return _upperBound;
  }

  public void setUpperBound(Version upperBound)
  {
    _upperBound = upperBound;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    // A missing bound prints as -1, e.g. [-1,2.0.0].
    sb.append((null == _lowerBound)?"-1":_lowerBound);
    sb.append(",");
    sb.append((null == _upperBound)?"-1":_upperBound);
    sb.append("]");

    return sb.toString();
  }

}
