package blackboard.base;

/**
 * This class extends blackboard.base.GenericFieldComparator. It is able to compare
 * objects of any class.
 * <p>
 * Upon construction, the user must tell this comparator the field in the object that
 * contains the data to be compared. Upon object comparison, this comparator will check
 * to see what type of field it is comparing. It will automatically compare strings
 * using a localized, case-insensitive comparison.
 * <p>
 * The difference between GenericFieldComparator and this class is that if a sorted field
 * is null and other field is not null we will ignore the sorting order when comparing. 
 * For example sort by "Last Name":
 * <pre>
 * Alpha
 * Bravo
 * Charlie
 * null (regardless of sorting order) 
 * </pre>
 * In ascending order the null value is last, and the same holds in 
 * descending order. Regardless of the sorting order the "null" values will always 
 * be placed last.
 * 
 *
 * @param <T> the T
 */
public class GenericFieldComparatorNullAlwaysEnd<T> extends GenericFieldComparator<T>
{ 
 
  /**
   * Instantiates a new generic field comparator null always end.
   *
   * @param ascending the ascending
   * @param fieldAccessorMethod the field accessor method
   * @param targetClass the target class
   * @throws IllegalArgumentException the illegal argument exception
   * @throws SecurityException the security exception
   */
  public GenericFieldComparatorNullAlwaysEnd(boolean ascending, String fieldAccessorMethod, Class<?> targetClass) throws IllegalArgumentException,
      SecurityException
  {
    // Null handling comes only from the overridden hook; the accessor chain is resolved by the
    // parent constructor.
    super(ascending, fieldAccessorMethod, targetClass);
  }
  
  /**
   * Instantiates a new generic field comparator null always end.
   *
   * @param fieldAccessorMethod the field accessor method
   * @param targetClass the target class
   * @throws IllegalArgumentException the illegal argument exception
   * @throws SecurityException the security exception
   */
  public GenericFieldComparatorNullAlwaysEnd(String fieldAccessorMethod, Class<?> targetClass) throws IllegalArgumentException,
      SecurityException
  {
    super(fieldAccessorMethod, targetClass);
  }

 
  /**
   * Helper method for null check and fields are not null check. To make
   * overriding this class easier. Only handle the case field1 or 2 is null.
   * We want to have the null always at the end of sorted list in 
   * ascending or descending order.
   * 
   * @param field1
   * @param field2
   * @return
   */
  @Override
  protected int handleComparisionNull(Object field1, Object field2)
  {
    // null will be sorted at the end of the list 
    if (field1 == null && field2 != null)
    {
      // The sign depends on the sort direction, so a null field still sorts after a value whether
      // the order is ascending or descending. In ascending order, null versus "Alpha" gives 1; in
      // descending order it gives -1.
      if (isAscending()) 
      {
        return 1;
      }
      else
      {
        return -1;
      }
    }
    // Mirror of the case above, with the null on the other side.
    if (field1 != null && field2 == null)
    {
      if (isAscending()) 
      {
        return -1;
      }
      else
      {
        return 1;
      }
    }  
    // Two nulls are equal in either order.
    return 0;
  } 
  
  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 4291042141045703004L;
}
