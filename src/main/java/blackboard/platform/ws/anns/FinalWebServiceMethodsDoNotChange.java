package blackboard.platform.ws.anns;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define a web service whose methods should not be changed in further release
 * and below are names that should be used to check.
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface FinalWebServiceMethodsDoNotChange
{
  // Read together with releaseDates by position; keep both arrays the same length and order.
  public String[] methods();
  public String[] releaseDates();
}
