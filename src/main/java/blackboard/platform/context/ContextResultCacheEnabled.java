package blackboard.platform.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

/**
 * Specifies method that its result should be cached in current context. {@link ContextResultCachingFactory} should be used to create instances
 * to have methods' result cached.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContextResultCacheEnabled
{
  /**
   * Determines the method of key generation.
   */
  public enum KeyStrategy
  {
    /**
     * <p>
     * Compute an context-attribute key based on the following pattern, the proxied instance instance and arguments (invocation method and arguments).
     * 
     * <code> 
     * <i>{@code BUILDIN_KEY_PREFIX_BY}</i>{@code |}<i>{@code invocationMethod}</i>{@code |}<i>{@code interfaceInstance}</i>{@code |}<i>{@code invocationArguments}</i>{@code |}
     * </code>
     * </p>
     * <p>
     * Invocation arguments are joined by <b>,</b> (comma) and all elements are joined by a <b>|</b> (pipe).
     * The annotation hint is not used.
     * </p>
     * 
     * @see ContextResultCacheEnabled.KeyStrategy#METHOD_WITH_PARAMS
     * @see ContextResultCacheEnabled.KeyStrategy#STATIC_STRING
     * @see ContextResultCacheEnabled.KeyStrategy#METHOD_WITH_INSTANCE_PARAMS_HINT
     */
    METHOD_WITH_INSTANCE_PARAMS
    {
      /** {@inheritDoc} */
      @Override
      public String getKey(String hint, Method method, Object instance, Object[] args)
      {
        // Delegates with an empty hint, so the key ends with a trailing "|" after the joined
        // arguments.
        return METHOD_WITH_INSTANCE_PARAMS_HINT.getKey("", method, instance, args);
      }
    },
    /**
     * <p>
     * Compute an context-attribute key based on the following pattern, proxied instance method and arguments (invocation method and arguments).
     * 
     * <code> 
     * <i>{@code BUILDIN_KEY_PREFIX_BY}</i>{@code |}<i>{@code invocationMethod}</i>{@code ||}<i>{@code invocationArguments}</i>{@code |}
     * </code>
     * </p>
     * <p>
     * Invocation arguments are joined by <b>,</b> (comma) and all elements are joined by a <b>|</b> (pipe).
     * The instance and the annotation hint are not used.
     * </p>
     * 
     * @see ContextResultCacheEnabled.KeyStrategy#METHOD_WITH_INSTANCE_PARAMS
     * @see ContextResultCacheEnabled.KeyStrategy#STATIC_STRING
     * @see ContextResultCacheEnabled.KeyStrategy#METHOD_WITH_INSTANCE_PARAMS_HINT
     */
    METHOD_WITH_PARAMS
    {
      /** {@inheritDoc} */
      @Override
      public String getKey(String hint, Method method, Object instance, Object[] args)
      {
        // A null instance is joined as an empty element, which produces the "||" in the key; calls
        // on different instances then share a cache entry.
        return METHOD_WITH_INSTANCE_PARAMS_HINT.getKey("", method, null, args);
      }
    },
    /**
     * <p>
     * Same as {@link ContextResultCacheEnabled.KeyStrategy#METHOD_WITH_INSTANCE_PARAMS} but only <i>{@code annotationHint}</i> is used.
     * </p>
     * <p>
     * This is is useful if a method which result of a method should be cached in context and this method isn't candidate to be invoked more than ones with
     * different parameters.
     * </p>
     * 
     * @see ContextResultCacheEnabled.KeyStrategy#METHOD_WITH_INSTANCE_PARAMS_HINT
     */
    STATIC_STRING
    {
      /** {@inheritDoc} */
      @Override
      public void assertAnnotated(ContextResultCacheEnabled annotation)
      {
        // STATIC_STRING also requires a non-empty hint, since that hint is the only part of its
        // key that varies.
        KeyStrategy.METHOD_WITH_INSTANCE_PARAMS_HINT.assertAnnotated(annotation);
      }

      /** {@inheritDoc} */
      @Override
      public String getKey(String hint, Method method, Object instance, Object[] args)
      {
        // Method, instance and arguments are dropped, so every call with the same hint hits one
        // cache entry, e.g. "@...ContextResultCacheEnabled||||myHint".
        return KeyStrategy.METHOD_WITH_INSTANCE_PARAMS_HINT.getKey(hint, null, null, null);
      }
    },
    /**
     * <p>
     * Same as {@link ContextResultCacheEnabled.KeyStrategy#METHOD_WITH_INSTANCE_PARAMS} but the annotation hint is appended as the last element.
     * A non-empty hint is required.
     * </p>
     */
    METHOD_WITH_INSTANCE_PARAMS_HINT
    {
      /** {@inheritDoc} */
      @Override
      public void assertAnnotated(ContextResultCacheEnabled annotation)
      {
        // Checked only when the JVM runs with assertions enabled; otherwise an empty hint is
        // accepted.
        assert !StringUtils.isEmpty(annotation.hint()) : "hint string is required";
      }

      /** {@inheritDoc} */
      @Override
      public String getKey(String hint, Method method, Object instance, Object[] args)
      {
        // Elements are joined without escaping, so an argument whose text contains ',' or '|' can
        // produce the same key as a different argument list.
        return StringUtils.join(new Object[]
        { BUILDIN_KEY_PREFIX_BY, method, instance, StringUtils.join(args, ','), hint }, '|');
      }
    };
    /**
     * Leading '@' plus the annotation's canonical name keeps these keys apart from other context
     * attributes.
     */
    private static final String BUILDIN_KEY_PREFIX_BY = '@' + ContextResultCacheEnabled.class.getCanonicalName();

    /**
     * Get key base on method, instance, arguments and hint annotation
     * 
     * @param hint
     *          as present on {@link ContextResultCacheEnabled#hint}
     * @param instance
     *          method is called on
     * @param args
     *          method arguments
     * @param method
     *          invoked
     * @return key
     */
    public abstract String getKey(String hint, Method method, Object instance, Object[] args);

    /**
     * Validate given annotation depended on the key generation string
     * 
     * @param annotation
     *          to validate
     */
    public void assertAnnotated(ContextResultCacheEnabled annotation)
    {
      // do nothing;
    }
  }

  /**
   * Defines the algorithm for computing the cache key
   * 
   * @return strategy
   */
  KeyStrategy strategy() default KeyStrategy.METHOD_WITH_INSTANCE_PARAMS;

  /**
   * Defines hint to be used for key creating or empty if not relevant
   * 
   * @return hint
   */
  String hint() default "";
}
