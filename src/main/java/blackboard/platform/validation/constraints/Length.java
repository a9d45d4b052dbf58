/*
 * Constraint annotation that bounds the text length of a getter's value, both ends inclusive; the
 * nested Handler does the check.
 */
package blackboard.platform.validation.constraints;

import blackboard.platform.validation.ConstraintViolationException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A property constraint: the text is from {@code min} to {@code max} characters long (null passes).
 */
@Constraint(Length.Handler.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Length
{
  int min() default 0;

  int max() default Integer.MAX_VALUE;

  String message() default "length";

  String bundle() default "";

  class Handler implements ConstraintHandler<Length>
  {
    public void validate( Object target, Object value, Length constraint ) throws ConstraintViolationException
    {
      // The value is measured through toString, so any type is judged by its string form; null
      // gets -1 but is let through by the next test.
      int length = value == null ? -1 : value.toString().length();
      if ( value != null && ( length < constraint.min() || length > constraint.max() ) )
      {
        // min and max go along as message parameters so the message can name the range; for
        // example, min 2, max 5 and "abcdef" (length 6) fails with params 2 and 5.
        throw new ConstraintViolationException( constraint.bundle(), constraint.message(), constraint.min(),
                                                constraint.max() );
      }
    }
  }
}
