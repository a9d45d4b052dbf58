package blackboard.base;

import blackboard.data.AvailabilityFilter;
import blackboard.platform.api.PublicAPI;

import java.util.Iterator;

/**
 * This Iterator iterator allows filtering even if filters are added
 * to the iterator.
 */
@PublicAPI
public class FilteringIterator<E> implements java.util.Iterator<E>
{
  /**
   * Class constructor. This will create a FilteringIterator with no filter.
   *
   * @param iterator The underlying Iterator used in this FilteringIterator
   */
  public FilteringIterator(Iterator<E> iterator)
  {
    this(iterator, null);
  }

  /**
   * Class constructor. This will create a FilteringIterator with the given filter.
   *
   * @param iterator The underlying Iterator used in this FilteringIterator
   * @param filter The filter used in this iterator.
   */
  public FilteringIterator(Iterator<E> iterator, ListFilter filter)
  {
    _iterator = iterator;
    _filter = filter;
    // The iterator reads ahead one element, so constructing it already consumes from the
    // underlying iterator.
    fillNext();
  }

  @Override
  public boolean hasNext()
  {
    // A null element counts as the end, so iteration stops at the first null that passes the
    // filter.
    return (_next != null);
  }

  /**
   * Convenience method for JSF
   *
   * @return Returns true if has next object.
   * @see #hasNext
   */
  public boolean getHasNext()
  {
    return hasNext();
  }

  @Override
  public E next()
  {
    // Past the end this returns null rather than throwing NoSuchElementException.
    E returnObject = _next;
    fillNext();
    return returnObject;
  }

  /**
   *
   * @throws UnsupportedOperationException This method is not currently supported.
   */
  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  public void addFilter(ListFilter filter)
  {
    if (null == _filter)
    {
      _filter = filter;
    }
    else
    {
      // Further filters are chained onto the first one, so an element must pass all of them.
      _filter.addFilter(filter);
    }

    // The element read ahead must be checked again, since it was chosen before this filter was
    // added.
    if ((null != _next) && (!_filter.passesFilters(_next)))
    {
      fillNext();
    }
  }

  private void fillNext()
  {
    _next = null;

    if ((null == _filter) && _iterator.hasNext())
    {
      _next = _iterator.next();
    }
    else
    {
      while (_iterator.hasNext())
      {
        E object = _iterator.next();

        if (_filter.passesFilters(object))
        {
          _next = object;
          break;
        }
      }
    }
  }

  /**
   * Adds an <code>AvailabilityFilter</code> to the FilteringIterator.
   * @param targetAvailability Value which shall be used to determine which 
   * type of objects - available or unavailable ones - will be iterated over.
   */
  public void filterByAvailability(boolean targetAvailability)
  {
    this.addFilter(new AvailabilityFilter(targetAvailability));
  }

  private Iterator<E> _iterator;
  private ListFilter _filter;
  private E _next;
}
