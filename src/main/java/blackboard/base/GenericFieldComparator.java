package blackboard.base;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This class extends blackboard.base.BaseComparator. It is able to compare
 * objects of any class.
 * <p>
 * Upon construction, the user must tell this comparator the field in the object that
 * contains the data to be compared. Upon object comparison, this comparator will check
 * to see what type of field it is comparing. It will automatically compare strings
 * using a localized, case-insensitive comparison.
 * <p>
 * The fieldAccessorMethod can consist of a single method name or multiple method names
 * separated by a dot (".") to specify a nested getter. For example,
 * "getFoo1.getFoo2.getFoo3" would be comparing the return values of getFoo3 when the return value of
 * getFoo2 is returned by getFoo1.
 * 
 *
 * @param <T> the T
 */
@PublicAPI
public class GenericFieldComparator<T> extends BaseComparator<T>
{

  /**
   * Instantiates a new generic field comparator.
   *
   * @param fieldAccessorMethod the field accessor method
   * @param targetClass the target class
   * @throws IllegalArgumentException thrown if field accessor method does not exist.
   * @throws SecurityException thrown if we do not have permission to call method
   */
  public GenericFieldComparator(String fieldAccessorMethod, Class<?> targetClass)
    throws IllegalArgumentException, SecurityException
  {
    this (true, fieldAccessorMethod, targetClass);
  }

  /**
   * Instantiates a new generic field comparator.
   *
   * @param ascending the ascending
   * @param fieldAccessorMethod the field accessor method
   * @param targetClass the target class
   * @throws IllegalArgumentException thrown if field accessor method does not exist.
   * @throws SecurityException thrown if we do not have permission to call method
   */
  public GenericFieldComparator(boolean ascending, String fieldAccessorMethod, Class<?> targetClass)
    throws IllegalArgumentException, SecurityException
  {
    super(ascending);
    _fieldAccessorMethod = fieldAccessorMethod;
    _targetClass = targetClass;
    _methodList = new LinkedList<Method>();

    // The chain is resolved once, at construction. For "getA.getB", getB is looked up on the
    // declared return type of getA, so a method that exists only on a runtime subclass is not
    // found.
    String[] fieldAccessorMethodArray = _fieldAccessorMethod.split("\\.");
    Class<?> currentClass = targetClass;

    try
    {
      Method currentMethod;
      for( String  strMethod : fieldAccessorMethodArray)
      {
        currentMethod = findAccessorMethod(strMethod, currentClass);
        _methodList.add(currentMethod);
        currentClass = currentMethod.getReturnType();
      }
    }
    catch(NoSuchMethodException err)
    {
      // Any missing step reports the whole chain string, not just the failing name.
      throw new IllegalArgumentException(_fieldAccessorMethod);
    }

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
   * @return order to place the two objects in (asc).
   */
  @Override
  protected int doCompare(T o1, T o2)
      throws ClassCastException, IllegalArgumentException
  {
    if (!_targetClass.isInstance(o1) || !_targetClass.isInstance(o2))
    {
      throw new ClassCastException(_targetClass.getName());
    }

    Object targetObj1;
    Object targetObj2;

    try
    {
      targetObj1 = o1;
      targetObj2 = o2;
      Object field1 = null;
      Object field2 = null;

      // Each call runs on the previous step's result. A null in the middle of the chain makes the
      // next invoke throw NullPointerException.
      for( Method targetMethod : _methodList)
      {
        field1 = targetMethod.invoke(targetObj1, NULL_ARGS);
        field2 = targetMethod.invoke(targetObj2, NULL_ARGS);
        targetObj1 = field1;
        targetObj2 = field2;
      }

      return compareFields (field1, field2);
    }
    catch (IllegalAccessException err)
    {
       // Access failures surface as ClassCastException and target exceptions as
       // IllegalArgumentException, so callers see only the exceptions this method declares.
       throw new ClassCastException(err.getMessage());
    }
    catch (InvocationTargetException err)
    {
      throw new IllegalArgumentException(err.getMessage());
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
    if ((field1 == null) || (field2 == null))
    {
      // Nulls are routed to an overridable hook, so subclasses can change where nulls sort without
      // touching the value comparison.
      return handleComparisionNull(field1, field2);
    }

    return hanndleComparisonNotNull(field1, field2);
  }

  /**
   * Helper method for null check and fields are not null check. To make
   * overriding this class easier. Only handle the case field1 or 2 is null.
   * 
   * @param field1
   * @param field2
   * @return
   */
  protected int handleComparisionNull(Object field1, Object field2)
  {
    // null will be sorted at the beginning of the list
    if (field1 == null && field2 != null)
    {
      // Nulls sort first in ascending order, and two nulls are equal.
      return -1;
    }
    if (field1 != null && field2 == null)
    {
      return 1;
    }
    return 0;
  }

  /**
   * This method must return the correct comparison for an ascending order if
   * both field1 or field2 are not null.
   * 
   * @param field1
   * @param field2
   * @return
   */
  protected int hanndleComparisonNotNull(Object field1, Object field2)
  {
    if (field1 instanceof String && field2 instanceof String)
    {
      // Case-insensitive, using the locale captured when this comparator was created.
      return LocalizationUtil.compareStringsIgnoreCase((String) field1, (String) field2, _locale);
    }

    if (field1 instanceof Comparable && field2 instanceof Comparable)
    {
      Comparable<Object> comparableField1 = (Comparable<Object>) field1;
      return comparableField1.compareTo(field2);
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
    // getMethod finds only public methods, inherited ones included, and takes no parameters.
    return targetClass.getMethod(fieldAccessorMethod, parameterTypes);
  }


  /** The null_args. */
  private final static Object[] NULL_ARGS = new Object [] {};

  /** The locale. */
  private Locale _locale = LocaleManagerFactory.getInstance().getLocale().getLocaleObject();

  /** The target class. */
  private Class<?> _targetClass;

  /** The field accessor method. */
  private String _fieldAccessorMethod;

  /** The method list. */
  private List<Method> _methodList;


  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -1201825953574300630L;
}
