package blackboard.util;

import blackboard.platform.log.LogServiceFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Utility class to enumerate the fields in an object.
 */
public class JavaMemory {
  /**
   * Keyed by class name, so classes with the same name share one entry.
   */
  private static final HashMap<String, List<Field>> _declaredFieldCache = new HashMap<String, List<Field>>();

  /**
   * Helper method to handle a query for a field.
   *
   * @param obj
   * @param field
   * @return the fields value
   */
  public static final Object getFieldValue(final Object obj, final Field field) {
    Object value = null;

    // Check if access level allows us to get the value and do it
    try {
      // Access failures, and a null obj for an instance field, are logged and give null, the same
      // result as a null field value.
      value = field.get(obj);
    } catch (IllegalArgumentException | NullPointerException | IllegalAccessException e) {
      LogServiceFactory.getInstance().logDebug("Error determining field value: ", e);

    } catch (final Exception e) {
      LogServiceFactory.getInstance().logError("Error determining field value: ", e);

    }

    return value;
  }

  /**
   * Helper method to return all of the Field objects in the specified class.
   * <p/>
   * This assumes that the declared fields in the class will not change.
   * <p/>
   * The fields will not be returned in any specific order.
   *
   * @param clazz
   * @return a List of Field objects
   * @see Class#getDeclaredFields
   */
  protected static final List<Field> getDeclaredFields(final Class<?> clazz) {
    final String className = clazz.getName();

    // Check cache to see if we've already collected the fields for this class
    List<Field> declaredFields = _declaredFieldCache.get(className);

    if (declaredFields != null) {
      return declaredFields;
    }

    // Allow access during inspection
    final Field[] fields = clazz.getDeclaredFields();

    // Makes private fields readable through getFieldValue.
    Field.setAccessible(fields, true);

    declaredFields = new ArrayList<Field>();

    for (final Field field : fields) {
      // Only this class's own instance fields are kept. Static and inherited fields are excluded.
      if (!Modifier.isStatic(field.getModifiers())) {
        declaredFields.add(field);
      }
    }

    addToDeclaredFieldCache(className, declaredFields);

    return declaredFields;
  }

  /**
   * Adds the specified class and its declared fields to the local cache.
   *
   * @param className
   * @param declaredFields
   */
  private static void addToDeclaredFieldCache(final String className, final List<Field> declaredFields) {
    synchronized (_declaredFieldCache) {
      // The first list stored wins. A caller that loses a race still returns its own, equivalent
      // list.
      if (!_declaredFieldCache.containsKey(className)) {
        _declaredFieldCache.put(className, declaredFields);
      }
    }
  }
}
