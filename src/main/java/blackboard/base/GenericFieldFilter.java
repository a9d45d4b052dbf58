package blackboard.base;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * This class returns true if the object has a particular value in a particular field.
 * <p>
 * The fieldAccessorMethod can consist of a single method name or multiple method names
 * separated by a dot (".") to specify a nested getter. For example,
 * "getFoo1.getFoo2.getFoo3" would be comparing the return values of getFoo3 when the return value of
 * getFoo2 is returned by getFoo1.
 */
@PublicAPI
public class GenericFieldFilter
    extends ListFilter
{

  /**
   * Constructor
   *
   * @param fieldAccessorMethod
   *          The field name.
   * @param targetClass
   *          To ensure that the getter can be found within it.
   * @param targetForComparison
   *          The item with which comparisons are made.
   * @param comparison
   *          Enumeration (EQUALS, NOT_EQUALS, LESS_THAN, GREATER_THAN, LESS_THAN_EQUALS, GREATER_THAN_EQUALS).
   * @throws IllegalArgumentException
   *           thrown if field accessor method does not exist or parameters out of range.
   * @throws SecurityException
   *           thrown if we do not have permission to call method
   */
  public GenericFieldFilter(String fieldAccessorMethod, Class<?> targetClass, Object targetForComparison,
      ListFilter.Comparison comparison)
      throws IllegalArgumentException, SecurityException
  {
    _fieldAccessorMethod = fieldAccessorMethod;
    _targetClass = targetClass;
    _targetForComparison = targetForComparison;
    _comparison = comparison;
    _methodList = new LinkedList<Method>();

    // The getter chain is resolved at construction against declared return types, so later calls
    // need no lookup by name.
    String[] fieldAccessorMethodArray = _fieldAccessorMethod.split("\\.");
    Class<?> currentClass = targetClass;

    try
    {
      Method currentMethod;
      for (String strMethod : fieldAccessorMethodArray)
      {
        currentMethod = findAccessorMethod(strMethod, currentClass);
        _methodList.add(currentMethod);
        currentClass = currentMethod.getReturnType();
      }
    }
    catch (NoSuchMethodException err)
    {
      // The message carries the whole chain, not just the failing step.
      throw new IllegalArgumentException(fieldAccessorMethod);
    }

  }

  /**
   * This method compares the current object with the target for comparison.
   *
   * @param listElement
   *          First object to compare
   * @throws ClassCastException
   *           thrown if any argument is not an instance of Class.
   * @throws IllegalArgumentException
   *           thrown if no comparator exists for the field objects.
   * @return whether or not it passes the filter.
   */
  @Override
  protected boolean passesFilter(Object listElement)
  {
    // get the field through the accessor chain
    Object field1 = null;
    int compareVal;

    if (!(_targetClass.isInstance(listElement)))
    {
      // A null element throws NullPointerException here, from getClass.
      throw new ClassCastException(listElement.getClass().getName());
    }
    try
    {
      for (Method targetMethod : _methodList)
      { 
        // Each getter runs on the previous result, reusing listElement to hold the current object.
        // A null in the middle of the chain throws NullPointerException from invoke.
        field1 = targetMethod.invoke(listElement, NULL_ARGS);
        listElement = field1;
      }
      if (field1 == null)
      {
        // elements with no value for the field do not pass the filter
        return false;
      }

      // perform the actual comparison
      compareVal = compareFields(field1, _targetForComparison);

      // return result
      if (_comparison == ListFilter.Comparison.EQUALS)
      {
        // The comparison maps the sign of compareVal, with the element's field on the left and the
        // target on the right.
        return compareVal == 0;
      }
      if (_comparison == ListFilter.Comparison.NOT_EQUALS)
      {
        return compareVal != 0;
      }
      if (_comparison == ListFilter.Comparison.LESS_THAN)
      {
        return compareVal < 0;
      }
      if (_comparison == ListFilter.Comparison.GREATER_THAN)
      {
        return compareVal > 0;
      }
      if (_comparison == ListFilter.Comparison.LESS_THAN_EQUALS)
      {
        return compareVal <= 0;
      }
      if (_comparison == ListFilter.Comparison.GREATER_THAN_EQUALS)
      {
        return compareVal >= 0;
      }

      // undefined operation
      throw new IllegalArgumentException(_comparison.toString());
    }
    catch (ClassCastException err)
    {
      // elements whose field cannot be compared do not pass the filter
      return false;
    }
    catch (IllegalAccessException e)
    {
      // Reflection failures are rethrown as IllegalArgumentException with no message or cause.
      throw new IllegalArgumentException();
    }
    catch (InvocationTargetException e)
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * This method will compare two object fields that are of the same type, and will indicate whether or
   * not the two objects are equal.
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
    if (field1 instanceof String && field2 instanceof String)
    {
      // Passes false as the third argument, like the attribute filter.
      return LocalizationUtil.compareStrings((String) field1, (String) field2, false);
    }

    if (field1 instanceof Comparable && field2 instanceof Comparable)
    {
      Comparable<Object> comparableField1 = (Comparable<Object>) field1;
      // Mismatched classes may throw ClassCastException, which passesFilter treats as not passing.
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
      // Calendars are compared by their instant.
      return d1.compareTo(d2);
    }

    // undefined operation
    throw new IllegalArgumentException(_fieldAccessorMethod);
  }

  /**
   * This method will generate a Method object that corresponds to the accessor method
   * used to obtain the data.
   *
   * @param fieldAccessorMethod
   * @throws NoSuchMethodException
   *           thrown if field accessor method does not exist.
   * @throws SecurityException
   *           thrown if we do not have permission to call method
   */
  private static Method findAccessorMethod(String fieldAccessorMethod, Class<?> targetClass)
      throws NoSuchMethodException, SecurityException
  {
    Class<?>[] parameterTypes = new Class[] {};
    // Only public no-argument methods can be found, inherited ones included.
    return targetClass.getMethod(fieldAccessorMethod, parameterTypes);
  }

  /** The target class. */
  protected Class<?> _targetClass;

  /** The target for comparison. */
  protected Object _targetForComparison;

  /** The field accessor method. */
  protected String _fieldAccessorMethod;

  /** The method list. */
  protected List<Method> _methodList;

  /** The comparison. */
  protected ListFilter.Comparison _comparison;
  
  /** The null_args. */
  protected static final Object[] NULL_ARGS = new Object[]{};
}
