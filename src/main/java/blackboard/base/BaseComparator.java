package blackboard.base;

import blackboard.platform.api.PublicAPI;

import java.io.Serializable;
import java.util.Comparator;

/**
 * An Object that can be used to specify some kind of predefined sort
 * order that can be applied to a List.  Additionally, secondary 
 * comparators can be appended to a Comparator such that they will be 
 * consulted if the current Comparator returns 0 for any two compared objects.  
 * BaseComparator can be sorted in either ascending or descending order; 
 * as such, the {@link #isAscending} method should always be consulted
 * when comparing two Objects using BaseComparator.
 *
 */
@PublicAPI
public abstract class BaseComparator<T> implements Comparator<T>, Serializable
{
  private static final long serialVersionUID = 2606669158705564412L;
  /**
   * The ASCENDING constant is set to true.  It makes the usage of 
   * the isAscending a bit more readable.
   */
  public static final boolean ASCENDING = true;
  /**
   * The DESCENDING constant should equal the opposite of ASCENDING.  
   * It makes the usage of the isAscending a bit more readable.
   */
  public static final boolean DESCENDING = false;
  
  /**
   * Constructor taking the predefined sort order that will be used by the 
   * Comparator.
   * @param ascending The predefined sort order.
   */
  protected BaseComparator(boolean ascending)
  {
    _ascending = ascending;
  }
  
  /**
   * Method that is used to query the Comparator for the sort order.
   * @return True if the sort order is ascending; false otherwise
   */
  public final boolean isAscending()
  {
    return _ascending;
  }
  
  /**
   * Method that is used to change the sort order.  This is an alternative
   * to toggling the state of the Comparator between ASCENDING and DESCENDING
   * order.
   * @param ascending true if this Comparator should sort in ascending order; false otherwise
   */
  public final void setAscending(boolean ascending)
  {
    _ascending = ascending;
  }

  /**
   * Method that does the actual comparison. 
   *
   * @param o1 the first Object to be compared. 
   * @param o2 the second Object to be compared. 
   * @return a negative value if the first is less than the second, zero if they are equal, and 
   * a positive value if the first is greater than the second 
   * @throws ClassCastException if the arguments' types prevent them from being compared.  
   * @throws IllegalArgumentException is thrown when an argument is specified to 
   * uniquely determine the sort order, but its type is not supported.  This 
   * exception signals the user as they were intending to use a particular compare
   * argument, but it is actually invalid.  For example, when sorting objects based
   * on a field value, the Comparator may throw this exception if a person expects 
   * to sort based on a nominal field, but the type of the field is not supported.
   */
  protected abstract int doCompare(T o1, T o2) throws ClassCastException, IllegalArgumentException;

  /**
   * Appends a secondary comparator. This secondary comparator will be consulted if 
   * the current Comparator returns 0 for any two compared objects.
   *
   * @param comparator The secondary Comparator.
   */
  public final void appendSecondaryComparator(Comparator<T> comparator)
  {
    if (_nextComparator == null)
    {
      // A plain Comparator is wrapped as an ascending BaseComparator, so the secondary order
      // ignores this comparator's direction.
      _nextComparator = BaseComparator.convertToBaseComparator(comparator);
    }
    else
    {
      // Appending walks to the end of the chain, so secondary comparators are consulted in the
      // order they were appended.
      _nextComparator.appendSecondaryComparator(comparator);
    }

  }
  
  /**
   * Compares two objects and returns the result. If the return
   * value of doCompare is zero and another comparator has been appended to this one,
   * this method will return the result of the appended comparator.
   *
   * @param o1 The first object to compare.
   * @param o2 The second object to compare.
   * @return 
   * <ul>
   * <li>A negative interger if o1 is 'less than' o2.</li>
   * <li>Zero if o1 is considered equal to o2.</li>
   * <li>A positive interger if o1 is 'greater than' o2.</li>
   * </ul>
   */
  @Override
  public final int compare(T o1, T o2)
    throws java.lang.ClassCastException, java.lang.IllegalArgumentException
  {
    int returnVal = doCompare(o1, o2);
    if (returnVal == 0 && _nextComparator != null)
    {
      // On a tie the secondary comparator decides, applying its own direction rather than this
      // one's.
      return _nextComparator.compare(o1, o2);
    }
    else if (returnVal == 0)
    {
      // zero means zero - don't change it.
      return 0;
    }
    else if (_ascending)
    {
      return returnVal;
    }
    else
    {
      // Negating reverses the order for descending sorts; a doCompare result of Integer.MIN_VALUE
      // stays negative when negated, because of int overflow.
      return returnVal * -1;
    }
  }

  /**
   * Converts a comparator to a BaseComparator.
   *
   * @param comparator The Comparator object to convert.
   * @return Either the unaltered Comparator if its also a 
   *  BaseComparator or a new ascending BaseComparator.
   */
  public static BaseComparator convertToBaseComparator(final Comparator comparator)
  {
    // An existing BaseComparator is returned as is and not copied, so later appends or direction
    // changes on it affect every chain that holds it.
    if (comparator instanceof BaseComparator)
    {
      return (BaseComparator) comparator;
    }
    else
    {
      return new BaseComparator<Object>(BaseComparator.ASCENDING)
      {

        @Override
        protected int doCompare(Object object1, Object object2) throws ClassCastException, IllegalArgumentException
        {
          return comparator.compare(object1, object2);
        }
      };
    }
  }
  
  private boolean _ascending;
  private BaseComparator<T> _nextComparator;
}
