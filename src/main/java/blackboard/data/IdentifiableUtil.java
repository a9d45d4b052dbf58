package blackboard.data;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility class for working with <code>Identifiable</code> objects.
 *
 */
public class IdentifiableUtil
{
  /**
   * Static Integer value of -1. Use only for value substitution to avoid NPEs.
   */
  public static final Integer SAFE_INTEGER = Integer.valueOf(-1);

  /**
   * Static Long value of -1. Use only for value substitution to avoid NPEs.
   */
  public static final Long SAFE_LONG = Long.valueOf(-1);

  /**
   * Static Float value of -1. Use only for value substitution to avoid NPEs.
   */
  public static final Float SAFE_FLOAT = new Float(-1);

  /**
   * Static Double value of -1. Use only for value substitution to avoid NPEs.
   */
  public static final Double SAFE_DOUBLE = new Double(-1.0d);

  /**
   * Static Boolean value of FALSE. Use only for value substitution to avoid NPEs.
   */
  public static final Boolean SAFE_BOOLEAN = Boolean.FALSE;

  /**
   * Static String value of "". Use only for value substitution to avoid NPEs.
   */
  public static final String SAFE_STRING = "";

  /**
   * Static Id value of UNSET_ID. Use only for value substitution to avoid NPEs.
   */
  public static final Id SAFE_ID = Id.UNSET_ID;

  /**
   * Static FormattedText value of ""(text) and text-html. NOTE: DO NOT MODIFY!!
   * Use only for value substitution to avoid NPEs.
   */
  public static final FormattedText SAFE_FORMATTED_TEXT = new FormattedText();

  /**
   * Returns non-null value of property.
   *
   * @param i Instance of Identifiable
   * @param property The non-null property name
   * @param propertyTypeClass the non-null property type class
   * @return The non-null property value
   * @throws IllegalArgumentException
   * @throws Exception
   */
  public static <T> T getSafePropertyValue(Identifiable i, String property, Class<T> propertyTypeClass) throws IllegalArgumentException, Exception
  {
    // Properties from Object itself, such as class, are left out of the search.
    BeanInfo beanInfo = Introspector.getBeanInfo(i.getClass(), Object.class);
    PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();

    for (PropertyDescriptor descriptor : descriptors)
    {
      // Property names are matched ignoring case, so "ID" finds the id property.
      if (descriptor.getName().equalsIgnoreCase(property))
      {
        Method method = descriptor.getReadMethod();

        if (method != null)
        {
          Object obj = method.invoke(i);

          // invoke method for property name and return resulting Object.
          if (propertyTypeClass == descriptor.getPropertyType())
          {
            T tObj = (T)obj;
            return getSafeValue(tObj, propertyTypeClass);
          }
          else
          {
            throw new IllegalArgumentException("Given property type class does not match property getter return value type. Given: " + propertyTypeClass.getName() + ", Expected: " + descriptor.getPropertyType().getName());
          }
        }

        // No read method (getter) for property!
        break;
      }
    }

    throw new IllegalArgumentException("Property does not exist or there is no getter method for the property");
  }

  /**
   * Return non-null value as substitute to avoid NPEs.
   *
   * @param obj Object type
   * @param type the class type
   * @return The non-null value
   */
  public static <T> T getSafeValue(T obj, Class<T> type)
  {
    // Only null values of the listed wrapper types are replaced; a null of any other type is
    // returned as null.
    if(null == obj)
    {
      if(Boolean.class == type)
      {
        // The unchecked casts hold because each branch checks type first.
        return (T) SAFE_BOOLEAN;
      }
      else if(Double.class == type)
      {
        return (T) SAFE_DOUBLE;
      }
      else if(Float.class == type)
      {
        return (T) SAFE_FLOAT;
      }
      else if(Integer.class == type)
      {
        return (T) SAFE_INTEGER;
      }
      else if(Long.class == type)
      {
        return (T) SAFE_LONG;
      }
      else if(String.class == type)
      {
        return (T) SAFE_STRING;
      }
      else if(FormattedText.class == type)
      {
        // The same shared instance is returned to every caller, so changing it affects all of
        // them.
        return (T) SAFE_FORMATTED_TEXT;
      }
      else if(Id.class == type)
      {
        return (T) SAFE_ID;
      }
    }

    return obj;
  }

  /**
   * Returns whether an Identifiable with the given id exists in given items.
   *
   * @param items the items
   * @param id the id to check
   * @return true if an Identifiable with the given id exists
   *         in given items, false otherwise
   */
  public static boolean containsById(Collection<? extends Identifiable> items, Id id)
  {
    // Null input is answered with false instead of an exception.
    if(items == null || id == null)
    {
      return false;
    }

    boolean found = false;

    for(Identifiable item : items)
    {
      // Calls equals on the searched id, so items with a null id are compared without failing.
      if(id.equals(item.getId()))
      {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Converts a list of Identifiables to a list of Ids
   * @param items the identifiables
   * @return the list
   */
  public static List<Id> convertObjectListToIdList(Collection<? extends Identifiable> items)
  {
    List<Id> idList = new ArrayList<Id>();
    // Unlike containsById, a null collection here throws; null ids are kept in the result.
    for (Identifiable item : items)
    {
        idList.add(item.getId());
    }
    return idList;
  }
}
