package blackboard.platform.validation.constraints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike other constraints, this one is evaluated even when the property's value is NO_VALUE.
 */
@Constraint(IsValueSetHandler.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IsValueSet
{
  /**
   * Error message text that will be used if the constraint fails.
   */
  String message();
  
  /**
   * Bundle name containing the message text corresponding to the message key.
   */
  String bundle() default "";
}
