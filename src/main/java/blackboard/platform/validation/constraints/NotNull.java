/*
 * Constraint annotation for getters whose value must not be null; the nested Handler throws when
 * it is.
 */
package blackboard.platform.validation.constraints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A property constraint: the value is not null.
 */
@Constraint(NotNull.Handler.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotNull
{
  String message();

  String bundle() default "";

  class Handler implements ConstraintHandler<NotNull>
  {
    public void validate( Object target, Object value, NotNull constraint )
      throws blackboard.platform.validation.ConstraintViolationException
    {
      // Only null fails; an empty string or an unset Id passes this constraint.
      if ( value == null )
      {
        throw new blackboard.platform.validation.ConstraintViolationException( constraint.bundle(), constraint.message() );
      }
    }
  }
}
