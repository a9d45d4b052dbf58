package blackboard.platform.ws.anns;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define a method that should not be changed in further release
 * and below are names that should be used to check.
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface FinalMethodDoNotChange
{
  // Type names are kept as strings, so renaming or moving a parameter class does not update them.
  public String[] parameterTypes();
  public String returnType();
  public String since();
}
