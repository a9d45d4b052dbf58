/*
 * Finds, per class, the bean getters that carry constraints and keeps them by property name.
 * getInstance goes through a Guava LoadingCache, so each class is introspected once. Introspection
 * wraps every read method in ConstrainedMethod and keeps only those with a non-empty constraint
 * list. flushCache drops the entries for classes from one class loader.
 */
package blackboard.platform.validation.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class ConstrainedClass
{
  /**
   * Built with no size limit or expiry, so entries leave only through flushCache.
   */
  private static final LoadingCache<Class<?>, ConstrainedClass> CACHE = CacheBuilder.newBuilder().build(new CacheLoader<Class<?>, ConstrainedClass>()
  {
    @Override
    public ConstrainedClass load(Class<?> clazz)
    {
      try
      {
        return new ConstrainedClass(clazz);
      }
      catch (IntrospectionException err)
      {
        // IntrospectionException is checked, so it is wrapped unchecked to fit CacheLoader.load.
        throw new RuntimeException("Unable to introspect " + clazz, err);
      }
    }
  });

  public static ConstrainedClass getInstance(Class<?> clazz)
  {
    try
    {
      return CACHE.get(clazz);
    }
    catch (ExecutionException err)
    {
      throw new RuntimeException("Unable to introspect " + clazz, err);
    }
  }

  private final Class<?> _class;
  /**
   * Keyed by property name, in the order the Introspector returns descriptors.
   */
  private final LinkedHashMap<String, ConstrainedElement<?>> _elements;

  private ConstrainedClass(Class<?> clazz) throws IntrospectionException
  {
    _elements = new LinkedHashMap<String, ConstrainedElement<?>>();
    _class = clazz;
    buildElements();
  }

  /**
   * Returns the target class for this ConstrainedClass
   * @return The target class for this ConstrainedClass
   */
  public Class<?> getType()
  {
    return _class;
  }

  /**
   * Returns the elements of this object that are constrained
   * @return The elements of this object that are constrained
   */
  public Map<String, ConstrainedElement<?>> getElements()
  {
    return _elements;
  }

  private void buildElements() throws IntrospectionException
  {
    // getBeanInfo also lists inherited properties, including "class" from getClass. Each is kept
    // only if it carries a constraint.
    for (PropertyDescriptor desc : Introspector.getBeanInfo(_class).getPropertyDescriptors())
    {
      // Only interested in getter methods
      if (desc.getReadMethod() != null)
      {
        ConstrainedElement<?> element = new ConstrainedMethod(desc.getName(), desc.getReadMethod());
        if (!element.getConstraints().isEmpty())
        {
          _elements.put(element.getName(), element);
        }
      }
    }
  }

  public static void flushCache(ClassLoader classLoader)
  {
    Iterator<Class<?>> i = CACHE.asMap().keySet().iterator();
    List<Class<?>> keyList = new ArrayList<Class<?>>();
    while (i.hasNext())
    {
      Class<?> key = i.next();
      // Loaders are compared by identity; classes from the bootstrap loader report null, so
      // flushCache(null) removes those. Keys are collected first and invalidated after the loop,
      // so the cache is not changed while its key set is being iterated.
      if (classLoader == key.getClassLoader())
      {
        keyList.add(key);
      }
    }
    for (Class<?> key : keyList)
    {
      CACHE.invalidate(key);
    }
  }
}
