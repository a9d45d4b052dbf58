package blackboard.persist.impl.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The stored values of an enum's constants, in declaration order (instead of the constant names).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumValueMapping
{
  /**
   * One value per constant in declaration order; reordering the constants changes which value each
   * one maps to.
   */
  String[] values();

  /** Whether the stored values are numbers. */
  boolean integer() default false;
}
