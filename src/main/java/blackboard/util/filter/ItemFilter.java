package blackboard.util.filter;

/**
 * Allows developers to insert extensions that will prevent the display of some
 * number of list items to users.
 * 
 * @param <T> The type of items to filter.
 */
public interface ItemFilter<T>
{

  /**
   * Determines if the given item should be displayed to users.
   * 
   * @param o The item to compare.
   * @return True if the given item should be displayed to users, otherwise
   *   False.
   */
  public boolean allowItem(T o);

}
