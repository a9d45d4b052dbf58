package blackboard.util;

import blackboard.base.ListFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Applies a filter to a basic list of objects</p>
 *
 */
public class FilteredList<E>
{
  private final List<E> _data;
  private final ListFilter _filter;

  /**
   * <p>Stores a list with the specified filter</p>
   *
   * @param data      the data to apply the filter to
   * @param filter    the filter to apply
   */
  public FilteredList(List<E> data, ListFilter filter)
  {
    _data = data;
    _filter = filter;
  }


  /**
   * <p>Store a list with the default <code>ListFilter</code> class (pure pass through)</p>
   *
   * @param data      the data to apply the filter to
   */
  public FilteredList(List<E> data)
  {
    // With no filter given, a pass-everything filter is used, so addFilter always has a ListFilter
    // to chain onto.
    this(data, new ListFilter()
      {
        @Override
        protected boolean passesFilter(Object listElement)
        {
          return true;
        }
      });
  }

  /**
   * <p>Applies the filter</p>
   * 
   * @return the filtered list
   */
  public List<E>     apply()
  {
    List<E> result = new ArrayList<E>();

    // A null source list yields an empty list, never null.
    if (null == _data)
    {
      return result;
    }

    for (E item : _data)
    {
      // passesFilters, plural, is the check on the whole chain, including filters added through
      // addFilter.
      if (_filter.passesFilters(item))
      {
        result.add(item);
      }
    }

    return result;
  }

  /**
   * <p>Add the specified filter to the internal list filter</p>
   *
   * @see blackboard.base.ListFilter
   * @param filter
   */
  public void addFilter(ListFilter filter)
  {
    // This changes the shared filter, including the default pass-everything one, so it affects
    // every later apply().
    _filter.addFilter(filter);
  }

}
