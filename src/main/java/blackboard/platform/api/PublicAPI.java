package blackboard.platform.api;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member as part of the API that extensions may use, with how visible and how stable it is.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface PublicAPI
{
  /**
   * CLASS retention keeps the annotation in class files, but it cannot be read by reflection at
   * run time.
   */
  Visibility visibility() default Visibility.Documented;

  Volatility volatility() default Volatility.Stable;

  String rationale() default "";
}
