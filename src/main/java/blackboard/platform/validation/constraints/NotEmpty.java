/*
 * Constraint annotation for getters whose value must hold visible text; the nested Handler throws
 * when it does not.
 */
package blackboard.platform.validation.constraints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A property constraint: the text is not empty.
 */
@Constraint(NotEmpty.Handler.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotEmpty
{
  String message();

  String bundle() default "";

  class Handler implements ConstraintHandler<NotEmpty>
  {
    public void validate( Object target, Object value, NotEmpty constraint )
      throws blackboard.platform.validation.ConstraintViolationException
    {
      // Trim makes whitespace-only text count as empty, so "  " fails; a value that is not a
      // String is judged by its toString.
      if ( value == null || value.toString().trim().isEmpty() )
      {
        throw new blackboard.platform.validation.ConstraintViolationException( constraint.bundle(), constraint.message() );
      }
    }
  }
}
