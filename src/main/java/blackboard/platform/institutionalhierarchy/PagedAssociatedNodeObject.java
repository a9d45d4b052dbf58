/*
 * Carries one page of associated node objects with the count of all matches; the count covers
 * every match, not just this page, so it can exceed the list's size.
 */
package blackboard.platform.institutionalhierarchy;

import java.util.List;

/**
 * One page of associated objects with the total number of matching objects.
 */
public class PagedAssociatedNodeObject<T>
{
  private final List<AssociatedNodeObject<T>> _associatedNodeObjects;
  private final int _recordCount;

  public PagedAssociatedNodeObject(List<AssociatedNodeObject<T>> associatedNodeObjects, int recordCount)
  {
    _associatedNodeObjects = associatedNodeObjects;
    _recordCount = recordCount;
  }

  public List<AssociatedNodeObject<T>> getAssociateNodeObjects()
  {
    return _associatedNodeObjects;
  }

  public int getRecordCount()
  {
    return _recordCount;
  }
}
