package blackboard.platform.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String or FormattedText getter whose value the {@link XssFilterService} filters before
 * the object is saved. With checkEntitlement, users holding the entitlement are not filtered.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Sanitize
{
  /**
   * Holders of this entitlement skip filtering, but only while checkEntitlement is true.
   */
  String entitlement() default "system.xss.unfiltered.EXECUTE";

  /**
   * False filters the value for every user.
   */
  boolean checkEntitlement() default true;
}
