/*
 * Lets Jackson resolve custom polymorphic type ids by mapping between values of a class `T` and
 * string ids, with subclasses supplying the mapping through `idForType` and `typeForId`. On write,
 * Jackson passes a value in, the value's runtime class is checked against `T`, and `idForType`
 * produces the id. On read, `typeForId` turns the id into a subclass, which is then specialized
 * against the base type recorded by `init`. `init` must therefore run before any id is read back,
 * or there is no base type to specialize.
 */
package blackboard.platform.rest.util;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;

@SuppressWarnings("rawtypes")
public abstract class AbstractTypeIdResolver<T> implements TypeIdResolver {

  /**
   * Used only to test at runtime that a value being written is a `T` before it is cast.
   */
  @SuppressWarnings("rawtypes")
  private final Class<T> _clazz;

  /**
   * Left null until Jackson calls `init`; the two-argument `typeFromId` reads it when building the
   * concrete type.
   */
  private JavaType _baseType;

  @SuppressWarnings("rawtypes")
  public AbstractTypeIdResolver(Class<T> clazz) {
    _clazz = clazz;
  }

  /* (non-Javadoc)
   * @see com.fasterxml.jackson.databind.jsontype.TypeIdResolver#init(com.fasterxml.jackson.databind.JavaType)
   */
  @Override
  public void init(JavaType baseType) {
    _baseType = baseType;
  }

  /* (non-Javadoc)
   * @see com.fasterxml.jackson.databind.jsontype.TypeIdResolver#getMechanism()
   */
  @Override
  public JsonTypeInfo.Id getMechanism() {
    return JsonTypeInfo.Id.CUSTOM;
  }

  /* (non-Javadoc)
   * @see com.fasterxml.jackson.databind.jsontype.TypeIdResolver#idFromValue(java.lang.Object)
   */
  @Override
  public String idFromValue(Object value) {
    // A null value throws `NullPointerException` here, since its class is read to supply the
    // suggested type.
    return idFromValueAndType(value, value.getClass());
  }

  /* (non-Javadoc)
   * @see com.fasterxml.jackson.databind.jsontype.TypeIdResolver#idFromValueAndType(java.lang.Object, java.lang.Class)
   */
  @Override
  public String idFromValueAndType(Object value, Class<?> suggestedType) {
    // The check uses the value's own class, not `suggestedType`, so a value that is not a `T`
    // fails even if the suggested type would fit. Only the error message uses `suggestedType`.
    if (_clazz.isAssignableFrom(value.getClass())) {
      @SuppressWarnings("unchecked")
      T t = (T) value;
      return idForType(t);
    } else {
      String msg = String.format("Cannot deduce id for type %s", suggestedType);
      throw new IllegalStateException(msg);
    }
  }

  /* (non-Javadoc)
   * Jackson 2.10+ dropped TypeIdResolver#typeFromId(String); typeFromId(context, id) calls this.
   */
  public JavaType typeFromId(String id) {
    // A null result from the subclass is turned into an `IllegalStateException` naming the id,
    // rather than being passed on to the type factory.
    Class<?> subclass = typeForId(id);
    if (null == subclass) {
      throw new IllegalStateException("Could not find subclass for " + id);
    }
    // Builds a type for the subclass as a subtype of `_baseType`, so generic information recorded
    // on the base type is carried over.
    return TypeFactory.defaultInstance().constructSpecializedType(_baseType, subclass);
  }

  /* (non-Javadoc)
   * @see com.fasterxml.jackson.databind.jsontype.TypeIdResolver#idFromBaseType()
   */
  @Override
  public String idFromBaseType() {
    // Returning null means no id is offered for the base type itself.
    return null;
  }

  /* (non-Javadoc)
   * @see com.fasterxml.jackson.databind.jsontype.TypeIdResolver#typeFromId(com.fasterxml.jackson.databind.DatabindContext, java.lang.String)
   */
  @Override
  public JavaType typeFromId(DatabindContext context, String id) {
    return typeFromId(id);
  }

  /**
   * @param t
   * @return appropriate id for the type.
   */
  public abstract String idForType(T t);

  /**
   * @param id
   * @return the type for the id.
   */
  public abstract Class<?> typeForId(String id);

  public String getDescForKnownTypeIds() {
    return null;
  }
}
