package blackboard.base;

import blackboard.data.IBbObject;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;

import java.util.Calendar;
import java.util.Date;

@PublicAPI
public class GenericAttributeFilter extends ListFilter
{
  /**
   * Constructor
   * 
   * @param fieldDef
   *          The attribute.
   * @param targetClass
   *          The class that list elements must be instances of.
   * @param targetForComparison
   *          The item with which comparisons are made.
   * @param comparison
   *          Enumeration (EQUALS, NOT_EQUALS, LESS_THAN, GREATER_THAN, LESS_THAN_EQUALS, GREATER_THAN_EQUALS).
   * @throws IllegalArgumentException
   *           thrown if parameters out of range.
   * @throws SecurityException
   *           thrown if we do not have permission to call method
   */
  public GenericAttributeFilter(String fieldDef, Class<?> targetClass, Object targetForComparison,
      ListFilter.Comparison comparison)
      throws IllegalArgumentException, SecurityException
  {
    _fieldDef = fieldDef;
    _targetClass = targetClass;
    _targetForComparison = targetForComparison;
    _comparison = comparison;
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
    // get the field from the attributes
    Object field1 = null;
    int compareVal;

    // A null element throws NullPointerException here, from getClass.
    if (!(_targetClass.isInstance(listElement)))
    {
      throw new ClassCastException(listElement.getClass().getName());
    }
    try
    {
      // The attribute value is compared against the fixed target; the target is always the second
      // argument.
      field1 = ((IBbObject) listElement).getBbAttributes().getBbAttribute(_fieldDef).getValue();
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
        // Each operator maps the sign of compareVal. For example, LESS_THAN passes when the
        // element's field sorts before the target.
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
      // Passes false as the third argument, where the attribute comparator passes true.
      return LocalizationUtil.compareStrings((String) field1, (String) field2, false);
    }

    if (field1 instanceof Comparable && field2 instanceof Comparable)
    {
      Comparable<Object> comparableField1 = (Comparable<Object>) field1;
      // A field whose class differs from the target's can throw ClassCastException here;
      // passesFilter turns that into a failed check.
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
      return d1.compareTo(d2);
    }

    // undefined operation
    throw new IllegalArgumentException(_fieldDef);
  }

  private final Class<?> _targetClass;
  private final Object _targetForComparison;
  private final String _fieldDef;
  private final ListFilter.Comparison _comparison;
}
