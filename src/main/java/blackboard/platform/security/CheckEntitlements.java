package blackboard.platform.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The entitlements the current user needs to call the annotated interface method; checked by
 * {@link SecureInterfaceFactory} proxies.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CheckEntitlements
{
  /**
   * Entitlement uids the caller must hold, combined according to any().
   */
  String[] value();

  /**
   * true: any one of the entitlements suffices; false: all are needed.
   */
  boolean any() default false;
}
