package blackboard.data.util;

import blackboard.persist.Id;

/**
 * One pair of a transitive closure table: an ancestor, one of its descendants, and how many levels lie between them.
 */
public class TransativeClosure
{
  private Id _ancestorId;
  private Id _descendantId;
  /**
   * Levels between the two, e.g. 1 for a direct child and 2 for a grandchild.
   */
  private int _distance;

  public Id getAncestorId()
  {
    return _ancestorId;
  }

  public void setAncestorId( Id ancestorId )
  {
    _ancestorId = ancestorId;
  }

  public Id getDescendantId()
  {
    return _descendantId;
  }

  public void setDescendantId( Id descendantId )
  {
    _descendantId = descendantId;
  }

  public int getDistance()
  {
    return _distance;
  }

  public void setDistance( int distance )
  {
    _distance = distance;
  }
}
