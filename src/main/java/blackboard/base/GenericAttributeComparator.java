package blackboard.base;

import blackboard.data.IBbObject;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * This class extends blackboard.base.BaseComparator. It is able to compare
 * objects of any class. However, these objects must implement the
 * blackboard.data.IBbObject interface.
 *
 * Upon construction, the user must tell this comparator the field in the object that
 * contains the data to be compared. Upon object comparison, this comparator will check
 * to see what type of field it is comparing. Strings are compared with a localized
 * string comparison, other values through java.lang.Comparable.
 */
@PublicAPI
public class GenericAttributeComparator<T> extends BaseComparator<T>
{
  /**
   * Constructor that defaults sort order to ascending.
   * @param fieldDef
   * @param targetClass
   * @throws IllegalArgumentException thrown if field accessor method does not exist.
   * @throws SecurityException thrown if we do not have permission to call method
   */
  public GenericAttributeComparator (String fieldDef, Class<?> targetClass)
    throws IllegalArgumentException, SecurityException
  {
    // Sorts ascending by default.
    this (true, fieldDef, targetClass);
  }

  /**
   * Constructor that allows sort order to be specified.
   * @param ascending if true, sort will be in ascending order, otherwise it will be descending
   * @param fieldDef gives the name of the field in BDM object to use for sorting, as typed
   *                 in the DB field.
   * @param targetClass gives the Java class of objects to do comparisons on
   * @throws IllegalArgumentException thrown if field accessor method does not exist.
   * @throws SecurityException thrown if we do not have permission to call method
   */
  public GenericAttributeComparator (boolean ascending, String fieldDef, Class<?> targetClass)
    throws IllegalArgumentException, SecurityException
  {
    super(ascending);
    _fieldDef = fieldDef;
    _targetClass = targetClass;
  }

  /**
   * This method compares two objects of class T.
   *
   * @param o1 First object to compare
   * @param o2 Second object to compare
   * @throws ClassCastException thrown if any argument is not an instance of Class.
   * @throws IllegalArgumentException thrown if no comparator exists for the field objects.
   */
  @Override
  protected int doCompare(T o1, T o2)
    throws ClassCastException, IllegalArgumentException
  {

    // Both objects must be instances of the target class. Only o1 is tested for IBbObject here;
    // the cast of o2 below throws ClassCastException if it is not one.
    if(!(_targetClass.isInstance(o1)) || !(_targetClass.isInstance(o2)) || !(IBbObject.class.isInstance(o1)))
    {
      throw new ClassCastException(_targetClass.getName());
    }

    // get the field from each object to be compared
    Object field1 = ((IBbObject)o1).getBbAttributes().getBbAttribute(_fieldDef).getValue();
    // The attribute named _fieldDef is read without a null check on the attribute itself.
    Object field2 = ((IBbObject)o2).getBbAttributes().getBbAttribute(_fieldDef).getValue();

    // perform the actual comparison
    return compareFields (field1, field2);
  }

  /**
   * This method will compare two object fields that are of the same type, and will place the
   * two fields in the correct order.
   *
   * @param field1 First field to compare
   * @param field2 Second field to compare
   * @throws IllegalArgumentException thrown if no comparator exists for the field objects.
   * @return order to place the two objects in (asc).
   */
  protected int compareFields(Object field1, Object field2)
    throws IllegalArgumentException
  {
    // null will be sorted at the beginning of the list
    if (field1 == null && field2 == null)
    {
      // In this ascending order, nulls come before any value, and two nulls are equal.
      return 0;
    }
    if (field1 == null && field2 != null)
    {
      return -1;
    }
    if (field1 != null && field2 == null)
    {
      return 1;
    }

    if (field1 instanceof String && field2 instanceof String)
    {
      // Strings are checked before Comparable so that they get the localized comparison rather
      // than String.compareTo.
      return LocalizationUtil.compareStrings((String) field1, (String) field2, true);
    }

    if (field1 instanceof Comparable && field2 instanceof Comparable)
    {
      Comparable<Object> comparableField1 = (Comparable<Object>) field1;
      // Two Comparables of different classes may throw ClassCastException from compareTo.
      return comparableField1.compareTo(field2);
    }

    if (field1 instanceof Boolean && field2 instanceof Boolean)
    {
      // false is sorted before true
      boolean b1 = ((Boolean) field1).booleanValue();
      boolean b2 = ((Boolean) field2).booleanValue();
      if (b1 == b2)
      {
        return 0;
      }
      if ((!b1) && b2)
      {
        return -1;
      }
      return 1;
    }

    if (field1 instanceof Calendar && field2 instanceof Calendar)
    {
      Date d1 = ((Calendar) field1).getTime();
      Date d2 = ((Calendar) field2).getTime();
      // Calendars are ordered by their instant, through Date.
      return d1.compareTo(d2);
    }

    // undefined operation
    throw new IllegalArgumentException(_fieldDef);
  }

  private Class<?> _targetClass;
  private String _fieldDef;

  private static final long serialVersionUID = -4489090032878755542L;
}
