package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The class whose data type an Id field refers to (the first one given); {@link #name()} names the class when it cannot be
 * referenced at compile time.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RefersTo
{
  /**
   * Only the first class counts; when no class can be referenced, leave this default and set
   * name().
   */
  Class<?>[] value() default Object.class;
  String name() default "";
}
