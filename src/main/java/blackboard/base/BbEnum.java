package blackboard.base;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Enumerated value, the superclass of all enumeration classes. Enumeration
 * classes extend BbEnum by providing protected constructors to define the
 * individual values, and providing public static final attributes to represent
 * all valid values.
 *
 * <pre>
 * 	public class Season extends BbEnum
 * 	{
 * 		private static final long serialVersionUID = 3214081269122859792L;
 * 		protected Season(String which)
 * 		{
 * 			super(which);
 * 		}
 * 
 * 		public static final Season SPRING = new Season(&quot;spring&quot;);
 * 		public static final Season SUMMER = new Season(&quot;summer&quot;);
 * 		public static final Season FALL = new Season(&quot;fall&quot;);
 * 		public static final Season WINTER = new Season(&quot;winter&quot;);
 * 	}
 * </pre>
 *
 * <p>
 * The enumeration values are defined by both external and field names. The
 * external names are guaranteed to be unique strings because they consist of
 * the enumeration class's package and name concatenated with the field name
 * declared previously. The external string is used to define a portable,
 * persistent representation of the enumeration, and is accessible via the
 * toExternalString() method.
 * </p>
 * <p>
 * In addition to the guaranteed unique external strings, enumeration values
 * also have field names. Unlike the external strings, uniqueness of field names
 * is only enforced by the programmer. The field names are intended to allow the
 * use of more readable names for the enumeration values. The field names are
 * accessible via the toFieldName() method.
 * </p>
 */
@PublicAPI
@JsonSerialize(using = BbEnum.Serializer.class)
@JsonDeserialize(using =  BbEnum.DeserializerFactory.class)
public abstract class BbEnum implements Comparable<Object>, Serializable
{
  private static final long             serialVersionUID           = 9013851522110589133L;
  private static final Map<CacheKey, BbEnum> FROM_FIELD_NAME_CACHE     = Collections.synchronizedMap(new HashMap<CacheKey, BbEnum>());
  /** externalString uniquely identifies an enumeration value in the system
   * to other applications (e.g. when serialized). Implemented as a concatenation
   * of the implementing class name and the constructor string parameter, colon
   * separated. Deserialized instances are resolved via readResolve in order to
   * base equality on value identity and not field equality.
   */
  private final String _externalString;
  /** A friendly name for the enum that can be used within the application. This is just the
   * String that was passed in for the constructor.
   */
  private final String _fieldName;
  /** Flag to determine if this enumeration is the default for a class and field set */
  private boolean _isDefault;

  /**
   * Constructs an enumeration element identified by enumFieldName;
   * 
   * @param enumFieldName the value associated with the currently defined
   *            enumeration field.
   */
  protected BbEnum(String enumFieldName)
  {
    // The external string joins the runtime class name and field name, for example
    // "pkg.Season:spring", so equal field names in different enum classes remain distinct.
    this._externalString = getClass().getName() + ":" + enumFieldName;
    this._fieldName = enumFieldName;
    this._isDefault = false;
  }

  /**
   * Get an array of all BbEnum instances for the specific BbEnum extended class
   * 
   * @param enumClass BbEnum extended class
   * @return BbEnum array of elements defined in enumClass
   */
  public static BbEnum[] getValues(Class<?> enumClass)
  {
    try
    {
      Field[] fields = enumClass.getFields();
      ArrayList<BbEnum> list = new ArrayList<BbEnum>(fields.length);
      for (Field f : fields)
      {
        // Only public static fields holding a BbEnum count; getFields also returns public fields
        // inherited from superclasses.
        if (Modifier.isStatic(f.getModifiers()) && (f.get(enumClass) instanceof BbEnum))
        {
          BbEnum val = (BbEnum) f.get(enumClass);
          // Alias fields refer to an instance already listed, so duplicates are skipped.
          if(list.contains(val) == false)
            list.add(val);
        }
      }

      // Don't use toArray(BbEnum[]) because that triggers a store exception.
      int[] arrayDims = {list.size()};
      // The array is created with the enum's runtime component type, so callers can cast it to
      // that enum's array type.
      return (BbEnum[]) list.toArray((Object[]) Array.newInstance(enumClass, arrayDims));
    }
    catch (IllegalAccessException ignored)
    {
      ignored.printStackTrace(); // shouldn't happen
      return new BbEnum[0];
    }
  }

  /**
   * Finds a BbEnum object that corresponds to the external string.
   * 
   * @param externalString the external string for the enumeration object
   * @param enumClass the BbEnum class to search
   * @return the enumeration object
   * @throws IllegalArgumentException if the externalString does not match any
   *             defined enumeration value
   */
  public static BbEnum fromExternalString(String externalString, Class<?> enumClass)
  {
    // Reflection is only valid on BbEnum subclasses; any other class fails at once.
    if (false == BbEnum.class.isAssignableFrom(enumClass))
    {
      throw new IllegalArgumentException("Target class does not extend BbEnum: " + enumClass.getName());
    }


    try
    {
      Field[] fields = enumClass.getFields();
      for (Field f : fields)
      {
        if (Modifier.isStatic(f.getModifiers()) && (f.get(enumClass) instanceof BbEnum))
        {
          BbEnum val = (BbEnum) f.get(enumClass);
          if (val._externalString.equals(externalString))
          {
            return val;
          }
        }
      }
    }
    catch (IllegalAccessException ignored)
    {
      ignored.printStackTrace(); // shouldn't happen
    }

    // An unmatched external string is an error, never null; readResolve therefore fails for values
    // no longer declared.
    throw new IllegalArgumentException("Element not found in enumeration: " + externalString + " of class: " + enumClass.getName());

  }

  /**
   * Finds a BbEnum object that corresponds to the field name.
   * 
   * @param fieldName the field name for the enumeration object
   * @param enumClass the BbEnum class to search
   * @return the enumeration object
   * @throws IllegalArgumentException if the fieldName does not match any defined
   *             enumeration value
   */
  public static BbEnum fromFieldName(String fieldName, Class<?> enumClass)
  {
    return fromFieldName(fieldName, enumClass, false);
  }

  /**
   * Finds a BbEnum object that corresponds to the field name.
   * 
   * @param fieldName the field name for the enumeration object
   * @param enumClass the BbEnum class to search
   * @param allowEmpty when true, and the fieldName is empty will trigger a lookup of the default
   *        BbEnum object for the enumClass specified
   * @return the enumeration object
   * @throws IllegalArgumentException if the fieldName does not match any defined
   *             enumeration value
   */
  public static BbEnum fromFieldName(String fieldName,
                                     Class<?> enumClass,
                                     boolean allowEmpty)
  {
    try
    {
      // If allowEmpty is set to true and the fieldName is empty, return the default element.
      if (StringUtil.isEmpty(fieldName) && allowEmpty)
        return getDefaultElement(enumClass);
      // Cache results of lookups to speed up this method
      CacheKey key = new CacheKey(fieldName, enumClass);
      BbEnum value = FROM_FIELD_NAME_CACHE.get(key);
      if (value == null)
      {
        // Only exact matches are cached; a failed lookup throws before reaching the put.
        value = computeFromFieldName(fieldName, enumClass, allowEmpty);
        if (value._fieldName.equals(fieldName))
          FROM_FIELD_NAME_CACHE.put(key, value);
      }
      return value;
    }
    catch (IllegalArgumentException ie)
    {
      // Institution and system roles may also be resolved from outside the declared fields when no
      // declared value matches.
      if(enumClass.equals(User.InstRole.class))
      {
        PortalRole pRole = null;
        try
        {
          pRole = (PortalRoleDbLoader.Default.getInstance()).loadByRoleId(fieldName);
        }
        catch (PersistenceException pe)
        {
          pe.printStackTrace();
          return null;
        }
        // A fresh InstRole is built on each call and is not cached.
        return new User.InstRole(pRole.getRoleID(), pRole.getRoleName());
      }
      else if(enumClass.equals(User.SystemRole.class))
      {
        return User.SystemRole.mapToUserSystemRole(fieldName);
      }
      else
      {
        throw ie;
      }
    }
  }

  /*
   * This method does not use any caching. It simply computes the BbEnum mapping for a field name
   * and class type.
   */
  private static BbEnum computeFromFieldName(String fieldName,
                                             Class<?> enumClass,
                                             boolean allowEmpty)
  {
    if (false == BbEnum.class.isAssignableFrom(enumClass))
    {
      throw new IllegalArgumentException("Target class does not extend BbEnum: " + enumClass.getName());
    }


    try
    {
      Field[] fields = enumClass.getFields();
      for (Field f : fields)
      {
        if (Modifier.isStatic(f.getModifiers()) && (f.get(enumClass) instanceof BbEnum))
        {
          BbEnum val = (BbEnum) f.get(enumClass);
          if (val._fieldName.equals(fieldName))
          {
            return val;
          }
        }
      }
    }
    catch (IllegalAccessException ignored)
    {
      ignored.printStackTrace(); // shouldn't happen
    }
    // If this point on the flow the possibility to fall back to a default value is present, then
    // try to return the default BbEnum for this class.  If this appears to be null then throw the
    // exception otherwise, go ahead and return the result
    if(allowEmpty && (null != getDefaultElement(enumClass)))
      return getDefaultElement(enumClass);
    else
      throw new IllegalArgumentException("Element not found in enumeration: " + fieldName + " of class: "  + enumClass.getName());
  }

  /**
   * Convert this enumeration to an external string.
   * 
   * @return the external string.
   * 
   *         The external equivalent of an enumeration object is a string
   *         containing the implementing class name and the field name, colon
   *         separated. This external representation is appropriate for
   *         persisting enumeration objects other than in the same process
   *         space.
   */
  public String toExternalString()
  {
    return _externalString;
  }

  /**
   * Convert this enumeration to an field name
   * 
   * @return the field name.
   * 
   *         The fieldName is just the value of the String that was passed in
   *         for the constructor.
   */
  public String toFieldName()
  {
    return _fieldName;
  }

  /**
   * Convert this enumeration to an field name
   * 
   * @return the field name.
   * 
   *         The fieldName is just the value of the String that was passed in
   *         for the constructor.
   */
  public String getFieldName()
  {
    return toFieldName();
  }

  @Override
  public String toString()
  {
    return toExternalString();
  }

  @Override
  public int compareTo(Object obj) throws ClassCastException
  {
    BbEnum e = (BbEnum) obj;
    // Ordering uses the external string, so values sort first by class name and then by field
    // name.
    return _externalString.compareTo(e.toExternalString());
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + _externalString.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    boolean result = false;
    if (obj != null && (obj instanceof BbEnum))
    {
      // Equality rests on the external string alone, matching hashCode and compareTo.
      result = (_externalString.compareTo(((BbEnum) obj).toExternalString()) == 0);
    }
    return result;
  }

  public Object readResolve()
  {
    // Deserialization swaps the read copy for the declared instance, keeping one instance per
    // value in each class loader.
    return fromExternalString(_externalString, getClass());
  }

  /**
   * This isDefault() method determines if the instantiated BbEnum was marked as
   * being the default element for the BbEnum class it is contained in.
   * 
   * @return boolean value indicating if the BbEnum is the default element
   */
  public boolean isDefault()
  {
    return _isDefault;
  }

  /**
   * defineDefault is a special initialization method for defining a default element, using
   * this method will automatically set the isDefault flag for the element returned by the method
   * 
   * @param element BbEnum element to define as the default for its class
   * @return BbEnum element as defined with default: true
   */
  protected static BbEnum defineDefault(BbEnum element)
  {
    // The flag is changed on the given instance itself; getDefaultElement returns the first
    // flagged field it finds.
    element._isDefault = true;
    return element;
  }

  /**
   * defineAlias is a special initialization method for defining an alias element.
   * A surrogate or alias element will already be a member in a full collection of other elements.
   * The element is returned unchanged.
   * 
   * @param element BbEnum element to define as an alias
   * @return the same BbEnum element
   */
  protected static BbEnum defineAlias(BbEnum element)
  {
    return element;
  }

  /**
   * Utility method for finding the default element in a BbEnum extended class
   * 
   * @param enumClass extension of BbEnum being inspected
   * @return BbEnum element marked as default in the enumClass, null if no default value found
   * @throws IllegalArgumentException when specified enumClass does not extend BbEnum
   */
  public static BbEnum getDefaultElement(Class<?> enumClass) throws IllegalArgumentException
  {
    if (false == BbEnum.class.isAssignableFrom(enumClass))
    {
      throw new IllegalArgumentException("Target class does not extend BbEnum: " + enumClass.getName());
    }

    try
    {
      Field[] fields = enumClass.getFields();
      for (Field f : fields)
      {
        if (Modifier.isStatic(f.getModifiers()) && (f.get(enumClass) instanceof BbEnum))
        {
          BbEnum val = (BbEnum) f.get(enumClass);
          if (val._isDefault)
          {
            return val;
          }
        }
      }
    }
    catch (IllegalAccessException ignored)
    {
      ignored.printStackTrace(); // shouldn't happen
    }
    return null;
  }

  /**
   * This method is used to ensure that cached mappings of field name to BbEnum
   * mappings are correctly invalidated by reloads of a plugin/plugins.
   * 
   * Since the BbEnum values can be plugin specific they can be loaded by a different
   * classloader. A cache entry holds onto the BbEnum which in turn holds onto the 
   * plugin specific classloader. This can cause a classloader leak across plugin
   * reloads. To prevent this we will key off of the classloader when flushing the
   * cache;
   * 
   * @param classLoader class loader to be flushed from the cache
   */
  public synchronized static void flushCache(ClassLoader classLoader)
  {
    synchronized (FROM_FIELD_NAME_CACHE)
    {
    Iterator<Map.Entry<CacheKey, BbEnum>> iter = FROM_FIELD_NAME_CACHE.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry<CacheKey, BbEnum> entry = iter.next();
      BbEnum bbEnum = entry.getValue();
      // Identity comparison against the enum's loader removes only entries whose values came from
      // the given loader.
      if (classLoader == bbEnum.getClass().getClassLoader())
      {
        iter.remove();
      }
    }
    }
  }

  /**
   * Simple Cache object for caching BbEnum field name mappings.
   */
  private static class CacheKey
  {
    private final String _fieldName;
    private final Class<?> _enumClass;
    private final int _hashCode;

    CacheKey(String fieldName, Class<?> enumClass)
    {
      _fieldName = fieldName;
      _enumClass = enumClass;
      // The hash is computed once because keys are immutable; a null field name or class fails
      // here.
      _hashCode = _fieldName.hashCode() ^ _enumClass.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
      if ((obj instanceof CacheKey) == false) return false;
      final CacheKey otherKey = (CacheKey) obj;
      return _fieldName.equals(otherKey._fieldName) && _enumClass.equals(otherKey._enumClass);
    }

    @Override
    public int hashCode()
    {
      return _hashCode;
    }
  }

  /**
   * Generic JSON serializer implementation used by any subclass of a {@link BbEnum} instance. 
   * It will use the {@link BbEnum#toFieldName()} method. This means that we assume that
   * a static field representation of the BbEnum will be the desired JSON representation.
   *
   */
  public static class Serializer extends JsonSerializer<BbEnum>
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(BbEnum value, JsonGenerator jgen,
        SerializerProvider provider) throws IOException,
        JsonProcessingException
    {
      jgen.writeString(value.getFieldName());
    }
  }

  /**
   * Generic JSON deserialization {@link com.fasterxml.jackson.databind.deser.ContextualDeserializer contextual deserializer} implementation.
   * This solution provides concrete {@link BbEnum BbEnums} with the ability to serialize and
   * deserialize themselves without having to write any code. This factory class will create 
   * the correct {@link BbEnum.Deserializer} to tell a Jackson object mapper how to deserialize
   * a String into a particular BbEnum.
   *
   */
  public static class DeserializerFactory extends JsonDeserializer<BbEnum>
  implements ContextualDeserializer
  {

    /**
     * Unsupported because createContextual will always succeed so this method should never be called.
     */
    @Override
    public BbEnum deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException
        {
      throw new PersistenceRuntimeException("not supported");
        }

    /**
     * Creates a contextual deserializer for the given property.
     * @param ctxt current deserialization context
     * @param property the property to deserialize
     * @return Deserializer for the appropriate BbEnum type
     * @throws JsonMappingException 
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public JsonDeserializer<BbEnum> createContextual(
        DeserializationContext ctxt, BeanProperty property)
            throws JsonMappingException
        {
      final JavaType type = (property != null) ? property.getType() : ctxt.getContextualType();
      Class<?> rawClass;
      // For collections and arrays the element type picks the enum class, so List<Season>
      // deserializes each item as a Season.
      if (type.isCollectionLikeType() || type.isArrayType())
      {
        rawClass = type.getContentType().getRawClass();
      }
      else
      {
        rawClass = type.getRawClass();
      }
      // The raw class is cast unchecked; a type that is not a BbEnum only fails later, when
      // deserializing.
      final Class<? extends BbEnum> enumClass = (Class) rawClass;
      return new Deserializer(enumClass);
        }
  }

  /**
   * Generic JSON deserializer implementation used by any subclass of a {@link BbEnum} instance.
   * It will construct a {@link BbEnum} String using the supplied class and
   * the appropriate static {@link BbEnum#fromFieldName(String, Class, boolean)} method.  
   */
  public static class Deserializer extends JsonDeserializer<BbEnum>
  {
    private final Class<? extends BbEnum> _bbEnumTypeClass;

    public Deserializer(Class<? extends BbEnum> bbEnumTypeClass)
    {
      if (bbEnumTypeClass == null)
        throw new IllegalArgumentException();

      _bbEnumTypeClass = bbEnumTypeClass;
    }

    /**
     * Leverages the {@link BbEnum#fromFieldName(String, Class, boolean)} method to
     * get the exact {@link BbEnum} object.
     * 
     * @throws IllegalArgumentException when the string could not be deserialized into a BbEnum
     */
    @Override
    public BbEnum deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException
        {
      return BbEnum.deserialize(_bbEnumTypeClass, jp.getText());
        }
  }

  /**
   * Generic Key serializer implementation used by any subclass of a {@link BbEnum} instance.
   * It will write a field name using the {@link BbEnum#toFieldName()} method. 
   *
   */
  public static class KeySerializer extends JsonSerializer<BbEnum>
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(BbEnum value, JsonGenerator jgen,
        SerializerProvider provider) throws IOException
        {
      jgen.writeFieldName(value.getFieldName());
        }
  }

  /**
   * Generic Key deserializer implementation used by any subclass of a {@link BbEnum} instance.
   * It will construct a {@link BbEnum} String using the supplied class and
   * the appropriate static {@link BbEnum#fromFieldName(String, Class, boolean)} method.  
   */
  public static class KeyDeserializer<T extends BbEnum> extends com.fasterxml.jackson.databind.KeyDeserializer
  {
    private final Class<T> _bbEnumTypeClass;

    public KeyDeserializer(Class<T> bbEnumTypeClass)
    {
      if (bbEnumTypeClass == null)
        throw new IllegalArgumentException();

      _bbEnumTypeClass = bbEnumTypeClass;
    }

    /**
     * Leverages the {@link BbEnum#fromFieldName(String, Class, boolean)} method to
     * get the exact {@link BbEnum} object.
     * 
     * @throws IllegalArgumentException when the string could not be deserialized into a BbEnum
     */
    @Override
    public T deserializeKey(String key, DeserializationContext ctxt)
    {
      return BbEnum.deserialize(_bbEnumTypeClass, key);
    }
  }
  /**
   *  Leverages the {@link BbEnum#fromFieldName(String, Class, boolean)} method to get the {@link BbEnum} object requested.
   *  
   * @param bbEnumTypeClass the {@link BbEnum} subclass to deserialize
   * @param fieldName the name of the static enum field
   * @return the deserialized object or null if fieldName is null
   * @throws IllegalArgumentException if no such field exists
   */
  private final static <T extends BbEnum> T deserialize(Class<T> bbEnumTypeClass, String fieldName) 
  {
    T result = null;
    if(fieldName != null){
      try 
      {
        // Looks up a public fromFieldName(String, Class) on the enum class, which also finds the
        // static method inherited from BbEnum.
        Method method = bbEnumTypeClass.getMethod("fromFieldName", String.class, bbEnumTypeClass.getClass());
        result = (T) method.invoke( null, fieldName, bbEnumTypeClass );
      } 
      catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
      {
        // Every reflective failure, including no matching value, is folded into the single
        // IllegalArgumentException thrown below.
        result = null;
      }
      if(result == null){
        throw new IllegalArgumentException(String.format("could not deserialize %s into a BbEnum", fieldName));
      }
    }
    // A null field name yields null rather than an error.
    return result;
  }
}
