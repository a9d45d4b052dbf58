package blackboard.util;

import blackboard.persist.PersistenceException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Commonly used reflection code
 */
public class ReflectionUtil
{
  /**
   * Attempts to create a class Object given the name
   * @param className
   * @return Class Object
   */
  public final static Class<?> findClassByName(String className) throws ClassNotFoundException
  {
    // First try this class's own loader, which also initializes the class. The fallback uses the
    // context loader and does not run static initializers.
    try
    {
      // Use the default classloader in which this class was loaded in
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
    }

    // Second, try to load the class using the Current Thread's context classloader
    return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
  }

  /**
   * Attempts to create a class Object using the provided classloader
   * 
   * @param className
   * @param classLoader
   * @return Class Object
   */
  public final static Class<?> findClassByName(String className, ClassLoader classLoader) throws ClassNotFoundException
  {
    // Passing false loads the class without running its static initializers.
    return Class.forName(className, false, classLoader);
  }

  /**
   * Get the value of the property for given name
   * 
   * @param propertyName the name of property
   * @param obj the object which has the property
   */
  public static Object getPropertyValue(String propertyName, Object obj) throws PersistenceException {
    try {
      // An unknown name or a property without a getter fails inside this try block. It surfaces as
      // PersistenceException instead.
      PropertyDescriptor propDesc = ReflectionUtil.getPropertyDescriptor(obj, propertyName);
      Method getter = propDesc.getReadMethod();
      return getter.invoke(obj);
    }
    catch (Exception ex) {
      throw new PersistenceException("Could not get property value [" + propertyName + "] on object " + obj, ex);
    }
  }
  
  /**
   * Get the value of the property for given PropertyDescriptor
   * 
   * @param propDesc the PropertyDescriptor for the property
   * @param obj the object which has the property
   */
  public static Object getPropertyValue(PropertyDescriptor propDesc, Object obj) throws PersistenceException {
    // A null descriptor yields null instead of an exception.
    if (null == propDesc)
    {
      return null;
    }
    try {
      Method getter = propDesc.getReadMethod();
      return getter.invoke(obj);
    }
    catch (Exception ex) {
      throw new PersistenceException("Could not get property value [" + propDesc.getName() + "] on object " + obj, ex);
    }
  }
  
  /**
   * Set the value of the property for given name
   * 
   * @param propertyName the name of property
   * @param obj the object which has the property
   * @param value the value set into the property
   */
  public static void setPropertyValue(String propertyName, Object obj, Object value) throws PersistenceException {
    try {
      // An unknown name or a read-only property surfaces as PersistenceException.
      PropertyDescriptor propDesc = ReflectionUtil.getPropertyDescriptor(obj, propertyName);
      Method setter = propDesc.getWriteMethod();
      setter.invoke(obj, value);
    }
    catch (Exception ex) {
      throw new PersistenceException("Could not find set method for property [" + propertyName + "] on object " + obj, ex);
    }
  }
  
  /**
   * Set the value of the property for given property descriptor
   * 
   * @param propDesc the property descriptor for the property
   * @param obj the object which has the property
   * @param value the value set into the property
   */
  public static void setPropertyValue(PropertyDescriptor propDesc, Object obj, Object value) throws PersistenceException {
    // A null descriptor makes this a silent no-op.
    if (null == propDesc)
    {
      return;
    }
    
    try {
      Method setter = propDesc.getWriteMethod();
      setter.invoke(obj, value);
    }
    catch (Exception ex) {
      throw new PersistenceException("Could not find set method for property [" + propDesc.getName() + "] on object " + obj, ex);
    }
  }
  
  /**
   * Find the getter method for a given property and object
   * 
   * @param propertyName the name of property
   * @param obj the object which has the property
   * @return Method for get the value of property
   */
  public static Method getPropertyGetter(String propertyName, Object obj) throws IntrospectionException {
    PropertyDescriptor propDesc = ReflectionUtil.getPropertyDescriptor(obj, propertyName);
    return propDesc.getReadMethod();
  }
  
  /**
   * Find the setter method for a given property and object
   * 
   * @param propertyName the name of property
   * @param obj the object which has the property
   * @return Method for set the value of property
   */
  public static Method getPropertySetter(String propertyName, Object obj) throws IntrospectionException {
    PropertyDescriptor propDesc = ReflectionUtil.getPropertyDescriptor(obj, propertyName);
    return propDesc.getWriteMethod();
  }
  
  /**
   * Names are matched exactly, using the Introspector property name, for example "name" for
   * getName/setName. Returns null when nothing matches.
   */
  public static PropertyDescriptor getPropertyDescriptor(Object obj, String propertyName) throws IntrospectionException {
    Class<?> objClass = obj.getClass();
    BeanInfo beanInfo = Introspector.getBeanInfo(objClass);
    for (PropertyDescriptor propDesc : beanInfo.getPropertyDescriptors()) {
      if (propDesc.getName().equals(propertyName)) {
        return propDesc;
      }
    }
    return null;
  }
  
  public static HashMap<String, PropertyDescriptor> getPropertyDescriptors(Object obj) throws IntrospectionException {
    HashMap<String, PropertyDescriptor> propMap = new HashMap<String, PropertyDescriptor>();
    
    Class<?> objClass = obj.getClass();
    BeanInfo beanInfo = Introspector.getBeanInfo(objClass);
    // Property names from BeanInfo are unique, so no entry is overwritten.
    for (PropertyDescriptor propDesc : beanInfo.getPropertyDescriptors()) {
      propMap.put(propDesc.getName(), propDesc);
    }
    return propMap;
  }
  
  /**
   * Get the instance of the field for given name
   * 
   * @param fieldName the name of field
   * @param obj the object which has the field
   */
  public static Object getFieldValue(String fieldName, Object obj) throws NoSuchFieldException, IllegalAccessException {
      Field field = getPrivateField(obj.getClass(), fieldName);
      return field.get(obj);
  }
  
  /**
   * Set the instance of the field for given name
   * 
   * @param fieldName the name of field
   * @param obj the object which has the field
   * @param value the value of field needs to be set
   */
  public static void setFieldValue(String fieldName, Object obj, Object value) throws NoSuchFieldException, IllegalAccessException {
      Field field = getPrivateField(obj.getClass(), fieldName);
      field.set(obj, value);
  }
  
  /**
   * Get the field by searching all the class type in the class hierarchy
   * 
   * @param clazz the called class type
   * @param fieldName the name of field
   * @return the found field
   */
  public static final Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
      // Each class gets its own cache. An inherited field is stored under the subclass that asked
      // for it, and also under each superclass visited by the recursion.
      Map<String, Field> cache = FieldCache.getInstance().getCache(clazz);
      Field result = cache.get(fieldName);
      
      if (null == result) {
          try {
              result = clazz.getDeclaredField(fieldName);
          }
          catch (NoSuchFieldException nsfe) {
              Class<?> superClazz = clazz.getSuperclass();
              if (superClazz == null) {
                  // Nothing is cached for a missing name, so every later lookup walks the
                  // hierarchy again and throws again.
                  throw nsfe;
              }
              else {
                  result = ReflectionUtil.getField(superClazz, fieldName);
              }
          }
          cache.put(fieldName, result);
      }
      return result;
  }
  
  /**
   * Get all the fields by searching all the class type in the class hierarchy under the stop class
   * 
   * @param clazz the original class type
   * @param stopClazz the class at which the search stops
   * @return the list of fields
   */
  public static final List<Field> getAllFields(Class<?> clazz, Class<?> stopClazz) {
      // Fields are ordered subclass first, then each superclass. stopClazz and everything above it
      // are excluded. If stopClazz is never met, the walk goes all the way up to Object.
      List<Field> result = new ArrayList<Field>();
      result.addAll(Arrays.asList(clazz.getDeclaredFields()));
      Class<?> superClazz = clazz.getSuperclass();
      if (null != superClazz && !superClazz.equals(stopClazz)) {
          result.addAll(getAllFields(superClazz, stopClazz));
      }
      return result;
  }
  
  /**
   * Get the private field for given name
   * 
   * @param clazz
   * @param fieldName
   * @return private field
   */
  public static Field getPrivateField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
      Field field = getField(clazz, fieldName);
      
      // The Field comes from the shared cache, so making it accessible here also affects every
      // later caller that gets the same instance.
      if (!field.isAccessible()) {
          field.setAccessible(true);
      }
      return field;
  }

  public static void removeFinalModifier(Field field) throws Exception{
    Field modifiers = Field.class.getDeclaredField("modifiers");
    modifiers.setAccessible(true);
    int modifiedModififer = modifiers.getInt(field);
    modifiedModififer = modifiedModififer & (~ Modifier.FINAL);
    modifiers.setInt(field, modifiedModififer);
  }
  
  /**
   * Flush the current field cache.
   */
  public static void flushCache() {
      FieldCache.flush();
  }
  
  /**
   * Hold in memory cache of fields.
   */
  private static class FieldCache {
      /**
       * A soft reference lets the collector drop the whole cache under memory pressure.
       * getInstance then starts a new, empty one.
       */
      private static SoftReference<FieldCache> FIELD_CACHE;
      
      /**
       * Concurrency level 1 sizes the map for a single writer at a time; reads are not blocked.
       */
      private final Map<Integer, Map<String, Field>> _cache = new ConcurrentHashMap<Integer, Map<String, Field>>(16, 
              0.9f, 1);
      
      /**
       * Singleton method to return the current instance of the field cache.
       * 
       * @return the FieldCache instance 
       */
      public static FieldCache getInstance() {
          FieldCache cache = null;
          if (null != FIELD_CACHE) {
              cache = FIELD_CACHE.get();
          }
          if (null == cache) {
              cache = new FieldCache();
              FIELD_CACHE = new SoftReference<FieldCache>(cache);
          }
          return cache;
      }
      
      /**
       * Force flushes the cache of Fields.
       */
      public static void flush() {
          if (null != FIELD_CACHE) {
              // Clearing the referent makes the next getInstance build a fresh cache. Caches
              // already handed out keep their entries.
              FIELD_CACHE.clear();
          }
      }
      
      /**
       * Returns the cache for a specific {@link Class}.
       * 
       * @param clazz  the {@link Class} to retrieve the field mapping for
       * @return  a {@link Map} of field names to {@link Field} references for a specific 
       * {@link Class} type
       */
      public Map<String, Field> getCache(Class<?> clazz) {
          // The key is the identity hash code of the Class object, not the Class itself.
          Integer cacheKey = System.identityHashCode(clazz);
          Map<String, Field> fieldCache = _cache.get(cacheKey);
          if (null == fieldCache) {
              fieldCache = new ConcurrentHashMap<String, Field>(16, 0.9f, 1);
              _cache.put(cacheKey, fieldCache);
          }
          return fieldCache;
      }
  }
}
