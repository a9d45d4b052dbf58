package blackboard.base;

import blackboard.platform.api.PublicAPI;

/**
 * This class represents a standard filter for a list of arbitrary elements.
 *
 */
@PublicAPI
public abstract class ListFilter
{
  /** The NOOP filter (given an object, it returns true) */
  public static final ListFilter NOOP = new ListFilter()
  {
    @Override
    protected boolean passesFilter(Object listElement)
    {
      // Always passes, so it can serve as the start of a chain.
      return true;
    }
  };

  /**
   * This method returns true if an object passes a filter.
   *
   * @param listElement object that needs to pass the filter.
   * @return whether or not it passes the filter.
   */
  protected abstract boolean passesFilter(Object listElement);

  /**
   * This method tests the same object against a series of filters (and block)
   * returning true if the object passes all of them.
   *
   * @param listElement object that needs to pass the filter.
   * @return whether or not it passes the filter.
   */
  public boolean passesFilters(Object listElement)
  {
    // iterate thru filters checking each one
    for( ListFilter next = this; next != null; next = next._nextFilter )
    {
      // Filters are combined with AND and stop at the first filter that fails, so later filters do
      // not run on that element.
      if(!next.passesFilter(listElement))
      { 
        return false;
      }
    }

    return true;
  }

  /**
   * Adds a new filter operation to the list of and'able filters.
   *
   * @param newFilter - new filter to add.
   */
  public void addFilter(ListFilter newFilter)
  {
    if(null == newFilter)
    {
      // A null filter is ignored.
      return;
    }

    // The new filter goes directly after this one, and the old tail is reattached after the end of
    // the new filter's chain. For example, a.addFilter(b) then a.addFilter(c) gives a, c, b.
    ListFilter previous = _nextFilter;

    _nextFilter = newFilter;

    if(previous != null)
    {
      _nextFilter.addFilter(previous);
    }
  }

  /**
   * This class enumerates literals to represent different types of supported comparison operations.
   */
  public static final class Comparison
      extends BbEnum
  {
    /** The Constant EQUALS. */
    public static final Comparison EQUALS = new Comparison("EQUALS");

    /** The Constant NOT_EQUALS. */
    public static final Comparison NOT_EQUALS = new Comparison("NOT_EQUALS");

    /** The Constant LESS_THAN. */
    public static final Comparison LESS_THAN = new Comparison("LESS_THAN");

    /** The Constant GREATER_THAN. */
    public static final Comparison GREATER_THAN = new Comparison("GREATER_THAN");

    /** The Constant LESS_THAN_EQUALS. */
    public static final Comparison LESS_THAN_EQUALS = new Comparison("LESS_THAN_EQUALS");

    /** The Constant GREATER_THAN_EQUALS. */
    public static final Comparison GREATER_THAN_EQUALS = new Comparison("GREATER_THAN_EQUALS");

    /**
     * The default instance.
     */
    public static final Comparison DEFAULT = (Comparison) defineDefault(EQUALS);

    /**
     * Instantiates a new comparison.
     *
     * @param fieldName the field name
     */
    private Comparison(String fieldName)
    {
      // BbEnum construction with the field name; DEFAULT is EQUALS.
      super(fieldName);
    }

    /**
     * The Constant serialVersionUID.
     */
    static final private long serialVersionUID = -2082522601996716723L;
  }

  /**
   * The next filter in our and'ing list.
   */
  private ListFilter _nextFilter = null;
}
