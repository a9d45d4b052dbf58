/*
 * Version backed by a single int: equals and hashCode both use the stored number, and compareTo
 * subtracts, so 5 against 3 yields 2.
 */
package blackboard.platform.depend;

/**
 * Integer-based implementation of the Version interface.
 * 
 */
public class NumericVersion
implements Version
{
  private int _version;

  public NumericVersion(int version)
  {
    _version = version;
  }

  @Override
  public int compareTo(Version o)
  {
    // The other Version is cast to NumericVersion, so both sides must be this type.
    return _version - ((NumericVersion)o)._version;
  }

  @Override
  public boolean equals(Object o)
  {
    if(o == this)
      return true;

    if(o instanceof NumericVersion)
      return (((NumericVersion)o)._version == _version);

    return false;
  }

  @Override
  public int hashCode()
  {
    return _version;
  }
}
