package blackboard.base;

import blackboard.platform.api.PublicAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Deprecated - please use a simple ArrayList unless specific functionality 
 * of this class is needed.   
 * <p>
 * BbDeleteTrackingList is a BbList that tracks items that were deleted from it 
 * (i.e., any objects deleted or replaced). This class is useful in cases where 
 * you want to sync a database to what is in an in-memory list by just calling 
 * a save on items that were added, deleted and removed from this list.
 */
@Deprecated
@PublicAPI
public class BbDeleteTrackingList extends BbList
{
  private static final long serialVersionUID = -6283740342880688981L;

  public BbDeleteTrackingList()
  {
    this(null);
  }

  public BbDeleteTrackingList(java.lang.Class typeClass)
  {
    super(typeClass);
    _deletedElements = new HashSet<Object>();
  }

  @Override
  public void add(int index, Object element)
  {
    // Re-adding an element that was deleted takes it off the deleted set, so an item removed and
    // then added back is not reported as deleted.
    if (_deletedElements.contains(element))
    {
      _deletedElements.remove(element);
    }
    super.add(index, element);
  }

  @Override
  public boolean add(Object o)
  {
    if (_deletedElements.contains(o))
    {
      _deletedElements.remove(o);
    }
    return super.add(o);
  }

  @Override
  public boolean addAll(Collection c)
  {
    _deletedElements.removeAll(c);
    return super.addAll(c);
  }

  @Override
  public boolean addAll(int index, Collection c)
  {
    _deletedElements.removeAll(c);
    return super.addAll(index, c);
  }

  @Override
  public void clear()
  {
    // Every current element is recorded before the list is emptied.
    _deletedElements.addAll(this);
    super.clear();
  }

  @Override
  public Object remove(int index)
  {
    Object removed = super.remove(index);
    _deletedElements.add(removed);
    return removed;
  }

  @Override
  public boolean remove(Object o)
  {
    boolean removed = super.remove(o);
    if (removed)
    {
      _deletedElements.add(o);
    }
    return removed;
  }

  @Override
  public boolean removeAll(Collection c)
  {
    // The copy keeps only the elements that will be removed, so exactly those are recorded before
    // the removal.
    Collection d = new ArrayList<Object>(this);
    d.retainAll(c);
    _deletedElements.addAll(d);
    return super.removeAll(c);
  }

  @Override
  public boolean retainAll(Collection c)
  {
    // The copy keeps only the elements that retainAll will drop, and those are recorded as
    // deleted.
    Collection d = new ArrayList<Object>(this);
    d.removeAll(c);
    _deletedElements.addAll(d);
    return super.retainAll(c);
  }

  @Override
  public Object set(int index, Object element)
  {
    Object removed = super.set(index, element);
    // Replacing an element with an equal one does not count as a delete.
    if (!removed.equals(element))
    {
      _deletedElements.add(removed);
    }
    return removed;
  }

  /**
   * Retrieve the elements deleted from the list
   * @return List of deleted elements
   */
  public Collection<Object> getDeletedElements()
  {
    return _deletedElements;
  }

  private HashSet<Object>    _deletedElements = null;
}
