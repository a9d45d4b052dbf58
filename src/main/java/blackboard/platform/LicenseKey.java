package blackboard.platform;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation used to mark methods or classes that must be licensed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.METHOD})
@PublicAPI
public @interface LicenseKey
{
  /**
   * Set to the list of license component IDs to be checked.
   */
  String[] value();
  
  /**
   * If each of the licenses will be checked separately. If we need at least one license of the
   * components specified then any should be set to true. 
   * 
   * @return True if any of the licenses is valid.
   */
  boolean any() default false;
}
