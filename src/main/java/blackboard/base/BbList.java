package blackboard.base;

import blackboard.platform.api.PublicAPI;

import java.util.Collection;

/**
 * @deprecated please use normal Lists
 * 
 */
@Deprecated
@PublicAPI
public class BbList<E> extends SharableArrayList<E>
{
  private static final long serialVersionUID = 8345421306040250034L;

  /**
   * Deprecated Class constructor.
   *
   * @deprecated please use normal Lists
   * 
   */
  public BbList()
  {
    _typeClass = null;
  }

  /**
   * Deprecated Class constructor
   *
   * @param typeClass
   * @deprecated please use normal Lists
   * 
   */
  public BbList(Class<?> typeClass)
  {
    _typeClass = typeClass;
  }

  /**
   * Deprecated Class constructor
   *
   * @param c
   * @deprecated please use normal Lists
   * 
   */
  public BbList(Collection<? extends E> c)
  {
    super(c);
    _typeClass = null;
  }

  /**
   * Deprecated method.
   *
   * @param obj
   * @return boolean
   * @throws IllegalArgumentException
   * @deprecated please use normal Lists
   * 
   */
  @Override
  public boolean add(E obj) throws IllegalArgumentException
  {
    // With no type class set, any object is accepted; otherwise a value that is not an instance,
    // including null, is refused.
    if (_typeClass != null && !_typeClass.isInstance(obj))
    {
      throw new IllegalArgumentException();
    }
    else
    {
      return super.add(obj);
    }
  }

  /**
   * Deprecated method.
   *
   * @param index
   * @param obj
   * @deprecated please use normal Lists
   * 
   */
  @Override
  public void add(int index, E obj)
  {
    if (_typeClass != null && !_typeClass.isInstance(obj))
    {
      throw new IllegalArgumentException();
    }
    else
    {
      super.add(index, obj);
    }
  }

  @Override
  public E set(int index, E obj)
  {
    // set applies the same type check as add, so replacing an element cannot bring in a foreign
    // type.
    if (_typeClass != null && !_typeClass.isInstance(obj))
    {
      throw new IllegalArgumentException();
    }
    else
    {
      return super.set(index, obj);
    }
  }

  /**
   * Allows you to get a FilteringIterator over the List. If you
   * perform operations (add, etc.) over the List, then the
   * iterator is no longer valid.  This iterator is similar to
   * ListIterator.  The underlying elements of the Iterator can be
   * modified as well.  If add/remove functions of are called
   * on either the Iterator or List, then the other is no longer guaranteed
   * to be accurate.
   *
   * @return Returns the FilteringIterator over the List.
   * @deprecated please use normal Lists
   * 
   */
  public Iterator<E> getFilteringIterator()
  {
    // A null filter makes the iterator return every element.
    return new Iterator<E>(super.iterator(), null);
  }

  /**
   * Allows you to get a FilteringIterator over the List. If you
   * perform operations (add, etc.) over the List, then the
   * iterator is no longer valid.  This iterator is similar to
   * ListIterator.  The underlying elements of the Iterator can be
   * modified as well.  If add/remove functions of are called
   * on either the Iterator or List, then the other is no longer guaranteed
   * to be accurate.
   *
   * @param filter Only objects that pass the filter
   * will be returned.
   * @return Returns the FilteringIterator over the List.
   * @deprecated please use normal Lists
   * 
   */
  public Iterator<E> getFilteringIterator(ListFilter filter)
  {
    return new Iterator<E>(super.iterator(), filter);
  }

  /**
   * Returns a subset of the List where the passed
   * in ListFilter and all previously added ListFilters
   * pass.
   *
   * @param filter the filter to be used for objects
   * @return Returns the subset of the objects
   * @deprecated please use normal Lists
   * 
   */
  public BbList<E> getFilteredSubList(ListFilter filter)
  {
    // The sub-list has no type class, so it accepts elements of any type.
    return new BbList<E>(super.getSubList(filter));
  }

  /**
   * @deprecated please use normal Lists
   * 
   */
  public static final class Iterator<X> extends FilteringIterator<X>
  {
    /**
     * Protected constructor.  This is accessible only via a
     * BbList Instance.
     *
     * @param itr Java Iterator for underlying list.
     * @param filter Filter used for iterator.
     * @deprecated please use normal Lists
     * 
     */
    protected Iterator(java.util.Iterator<X> itr, ListFilter filter)
    {
      // The iterator reads its first element at construction, so it does not see later changes to
      // the list.
      super(itr, filter);
    }
  }

  private Class<?> _typeClass = null;
}
