package blackboard.base;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * This class extends blackboard.base.BaseComparator. It is able to compare
 * objects of any class, reading the compared property through bean property access.
 *
 * Upon construction, the user must tell this comparator the property in the object that
 * contains the data to be compared. Upon object comparison, this comparator will check
 * to see what type of field it is comparing. Strings are compared with a localized
 * string comparison, other values through java.lang.Comparable.
 */
@PublicAPI
public class GenericPropertyComparator<T> extends BaseComparator<T>
{
  /**
   * Constructor that defaults sort order to ascending.
   */
  public GenericPropertyComparator (String fieldDef, Class<?> targetClass)
    throws IllegalArgumentException, SecurityException
  {
    // Ascending by default.
    this (true, fieldDef, targetClass);
  }

  /**
   * Constructor that allows sort order to be specified.
   * 
   * @param ascending
   *          if true, sort will be in ascending order, otherwise it will be descending
   * @param fieldDef
   *          gives the name of the bean property to use for sorting.
   * @param targetClass
   *          gives the Java class of objects to do comparisons on
   */
  public GenericPropertyComparator (boolean ascending, String fieldDef, Class<?> targetClass)
    throws IllegalArgumentException, SecurityException
  {
    super(ascending);
    _fieldDef = fieldDef;
    _targetClass = targetClass;
  }

  /**
   * This method compares two objects of class T.
   * 
   * @param o1
   *          First object to compare
   * @param o2
   *          Second object to compare
   * @throws ClassCastException
   *           thrown if any argument is not an instance of Class.
   * @throws IllegalArgumentException
   *           thrown if no comparator exists for the field objects.
   */
  @Override
  protected int doCompare(T o1, T o2)
      throws ClassCastException, IllegalArgumentException
  {
    if (!_targetClass.isInstance(o1) || !_targetClass.isInstance(o2))
    {
      throw new ClassCastException(_targetClass.getName());
    }

    // get the field from each object to be compared
    try
    {
      // The property is read through commons-beanutils, so the name follows bean naming, such as
      // "name" for getName.
      Object field1 = PropertyUtils.getProperty(o1, _fieldDef);
      Object field2 = PropertyUtils.getProperty(o2, _fieldDef);

      // perform the actual comparison
      return compareFields(field1, field2);
    } catch (Exception e)
    {
      // Every failure, including a missing property, is wrapped in RuntimeException with the cause
      // kept.
      throw new RuntimeException(e);
    }
  }

  /**
   * This method will compare two object fields that are of the same type, and will place the
   * two fields in the correct order.
   * 
   * @param field1
   *          First field to compare
   * @param field2
   *          Second field to compare
   * @throws IllegalArgumentException
   *           thrown if no comparator exists for the field objects.
   * @return order to place the two objects in (asc).
   */
  protected int compareFields(Object field1, Object field2)
      throws IllegalArgumentException
  {
    // null will be sorted at the beginning of the list
    if (field1 == null && field2 == null)
    {
      // Nulls sort first in ascending order.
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
      // Strings are checked before Comparable so that they use the localized comparison.
      return LocalizationUtil.compareStrings((String) field1, (String) field2, true);
    }

    if (field1 instanceof Comparable && field2 instanceof Comparable)
    {
      Comparable<Object> comparableField1 = (Comparable<Object>) field1;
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
      // Calendars are ordered by instant.
      return d1.compareTo(d2);
    }

    // undefined operation
    throw new IllegalArgumentException(_fieldDef);
  }

  private Class<?> _targetClass;
  private String _fieldDef;

  private static final long serialVersionUID = 2374630970594430649L;
}
