package blackboard.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

/**
 * Common util methods when working with {@link Collection}
 */
public class CollectionUtils
{

  public static Map<Object, Object> index(Object[] array, String keyMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return index(array, keyMethod, new HashMap<Object, Object>());
  }

  public static Map<Object, Object> index(Object[] array, String keyMethod, Map<Object, Object> map) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Collection<Object> collection = Arrays.asList(array);
    return index(collection, keyMethod, map);
  }

  public static Map<Object, Object> index(Collection<Object> collection, String keyMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return index(collection, keyMethod, new HashMap<Object, Object>());
  }

  /**
   * Each element is keyed by the result of calling its public no-argument method named keyMethod.
   * Elements with equal keys overwrite earlier ones, and a null element fails on getClass(). A
   * null map is replaced by a new HashMap; otherwise the caller's map is filled and returned.
   */
  public static Map<Object, Object> index(Collection<Object> collection, String keyMethod, Map<Object, Object> map) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    if (null == map)
    {
      map = new HashMap<Object, Object>();
    }

    for (Object o : collection)
    {
      Class c = o.getClass();
      // getMethod finds public methods only, including inherited ones; a missing method throws
      // NoSuchMethodException.
      Method m = c.getMethod(keyMethod, (Class[])null);
      map.put(m.invoke(o, (Object[])null), o);
    }

    return map;
  }

  /**
   * A null-safe check for empty.
   * @return {@code true} if source is either empty or null.
   */
  public static boolean isEmpty(Collection<?> source)
  {
    return source == null  ||  source.isEmpty();
  }

  /**
   * A null-safe check for empty.
   * @return {@code true} if source is neither empty nor null.
   */
  public static boolean notEmpty(Collection<?> source)
  {
    return !isEmpty(source);
  }

  /**
   * A null-safe add to collection.
   * If {@code item} is null then it is not added.
   */
  public static <T> void add(Collection<T> collection, Object item)
  {
    // The cast is unchecked, so a wrong item type is not caught at this point.
    if (item != null)
      collection.add((T)item);
  }

  /**
   * A null-safe add to collection.
   * If {@code supplement} is null then it is not added.
   */
  public static <T> void add(Collection<T> collection, Collection<T> supplement)
  {
    if (supplement != null)
      collection.addAll(supplement);
  }

  /**
   * Converts the provided List to a positionally equivalent array.
   * @param <T>   The object type.
   * @param list  The list to be converted.
   * @return      An array of type <code>T</code>. Returns <code>null</code> if <code>list</code>
   * is null or empty.
   */
  public static <T> T[] toArray(List<T> list)
  {
    T[] arr = null;
    if(list != null && !list.isEmpty())
    {
      T listObj = list.get(0);
      // The array's component type comes from the first element's runtime class. A null first
      // element fails here, and a later element that is not of that class makes toArray throw
      // ArrayStoreException.
      arr = list.toArray((T[]) Array.newInstance(listObj.getClass(), list.size()));
    }
    return arr;
  }

  /**
   * Breaks the provided list into multiple list of maxListSize lengths.
   * If maxListSize does not divide evenly into the length of itemsToSplit
   * then the last returned list will be less than the maxListSize.
   * @return A list of itemsToSplit split into multiple lists, or null
   * if itemsToSplit is null.
   */
  public static <T> List<List<T>> splitListIntoGroups(List<T> itemsToSplit, int maxListSize)
  {
    if (null == itemsToSplit)
    {
      return null;
    }
    if (maxListSize <= 0)
    {
      throw new IllegalArgumentException("Bad maxListSize: " + maxListSize);
    }

    List<List<T>> result = new ArrayList<List<T>>();

    int listSize = itemsToSplit.size();

    // Example: 5 items with maxListSize 2 give ranges [0,2), [2,4) and [4,5). Groups are subList
    // views backed by the source list, and an empty list gives an empty result.
    for (int startIndex = 0, endIndex = 0; startIndex < listSize; startIndex = endIndex)
    {
      endIndex += maxListSize;
      if (endIndex >= listSize)
      {
        endIndex = listSize;
      }
      result.add(itemsToSplit.subList(startIndex, endIndex));
    }

    return result;
  }

  /**
   * Breaks the provided Collection into multiple Lists of maxListSize lengths.
   * If maxListSize does not divide evenly into the length of itemsToSplit
   * then the last returned list will be less than the maxListSize.
   * @return A List of itemsToSplit split into multiple Lists.
   */
  public static <T> List<List<T>> splitCollectionIntoGroups(Collection<T> itemsToSplit, int maxListSize)
  {
    // A List is split in place; any other Collection is first copied, so its groups are views over
    // that copy in its iteration order.
    List<T> itemsToSplitList = (itemsToSplit instanceof List) ? (List)itemsToSplit : new ArrayList<T>(itemsToSplit);
    return splitListIntoGroups(itemsToSplitList, maxListSize);
  }



  /**
   * Convert a collection to a JSON array
   *
   * @param collection Collection of Strings
   * @return A JSONArray containing JSON strings
   */
  public static JSONArray toJSONArray(Collection<String> collection)
  {
    return JSONArray.fromObject(collection);
  }

  /**
   * Check if two collections contain the same items
   *
   * @param collection1 The first collection
   * @param collection2 The second collection
   * @return <b>True</b> if each collection contains every item of the other,
   * <b>False</b> otherwise or if either is null
   */
  public static <T> boolean hasSameItems(Collection<T> collection1, Collection<T> collection2)
  {
    if(collection1 == null || collection2 == null)
    {
      return false;
    }

    // Containment is checked both ways but counts are ignored, so [a, a, b] and [a, b] count as
    // the same.
    for(T t1 : collection1)
    {
      if(!collection2.contains(t1))
      {
        return false;
      }
    }

    for(T t2 : collection2)
    {
      if(!collection1.contains(t2))
      {
        return false;
      }
    }

    return true;
  }
}
