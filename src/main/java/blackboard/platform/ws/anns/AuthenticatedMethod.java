package blackboard.platform.ws.anns;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define a method that should be doing authentication check
 * and below are names that should be used to check.
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface AuthenticatedMethod
{
  // Every entry is an entitlement name the method is checked against; there is no default, so each
  // use must list them.
  public String[] entitlements();
  // Defaults to false, so entitlements are checked only where a use sets this to true.
  public boolean checkEntitlement() default false;
}
