/*
 * Constraint annotation for getter methods whose value must be a set Id; the @Constraint
 * meta-annotation points the validator at the nested Handler.
 */
package blackboard.platform.validation.constraints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A property constraint: the id is set.
 */
@Constraint(IsSet.Handler.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IsSet
{
  String message();

  String bundle() default "";

  class Handler implements ConstraintHandler<IsSet>
  {
    public void validate( Object target, Object value, IsSet constraint )
      throws blackboard.platform.validation.ConstraintViolationException
    {
      // A null or non-Id value fails too, because instanceof is false for null, so only an Id
      // whose isSet is true passes.
      if ( !( value instanceof blackboard.persist.Id ) || !( (blackboard.persist.Id) value ).isSet() )
      {
        throw new blackboard.platform.validation.ConstraintViolationException( constraint.bundle(), constraint.message() );
      }
    }
  }
}
