package blackboard.platform.ws.anns;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define a object that should not change any more and below are fields
 * that should be used in check.
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface FinalObjectDoNotChange
{
  // Read together with fieldTypes by position, so both arrays must stay the same length and order.
  public String[] fields();
  public String[] fieldTypes();
  // Plain string with no format enforced by the annotation itself.
  public String releaseVersionDate();
}
