package blackboard.data.gradebook.impl;

import blackboard.base.ListFilter;

import java.util.Iterator;

/**
 * Wrapper around the specified Iterator that filters the results returned
 */
public class FilterIterator<E> implements Iterator<E>
{

  /**
   * Wrapped Iterator
   */
  private Iterator<E> _iterator;

  /**
   * List filter being applied
   */
  private ListFilter _filter;

  /**
   * Object to return to the user
   */
  private E _next;

  /**
   * Constructor
   * 
   * @param iterator Iterator to wrap
   */
  public FilterIterator(Iterator<E> iterator)
  {
    // With no filter, every element is passed through unchanged.
    this(iterator, null);
  }

  /**
   * Constructor
   * 
   * @param iterator Iterator to wrap
   * @param filter List filter to apply
   */
  public FilterIterator(Iterator<E> iterator, ListFilter filter)
  {
    _iterator = iterator;
    _filter = filter;
    // Reads one element ahead so that hasNext can work out the answer without advancing.
    fillNext();
  }

  /**
   * Returns true if there are more objects available
   * 
   * @return true if there are more objects
   */
  @Override
  public boolean hasNext()
  {
    // A null element from the wrapped iterator ends the iteration early, because null here means
    // the end.
    return _next != null;
  }

  /**
   * Returns the next object
   */
  @Override
  public E next()
  {
    // After the end it returns null rather than throwing NoSuchElementException.
    E returnObject = _next;
    fillNext();
    return returnObject;
  }

  /**
   * Unsupported operation
   */
  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Add filter to filters already applied to iterator.
   */
  @SuppressWarnings("unchecked")
  public void addFilter(ListFilter filter)
  {
    if (null == _filter)
    {
      _filter = filter;
    }
    else
    {
      // Later filters are merged into the first filter object, which changes that object as well.
      _filter.addFilter(filter);
    }
    
    // see if the current object is still valid
    if (null != _next && !_filter.passesFilters(_next))
    {
      fillNext();
    }
  }
  
  /**
   * Fills the next object to return
   */
  private void fillNext()
  {
    _next = null;
    boolean simpleMode = false;
    if (null == _filter)
    {
      simpleMode = true;
    }

    if (simpleMode)
    {
      if (_iterator.hasNext())
      {
        _next = _iterator.next();
      }
    }
    else
    {
      while (_iterator.hasNext())
      {
        E object = _iterator.next();
        if (_filter.passesFilters(object))
        {
          _next = object;
          return;
        }
      }
    }
  }
}
