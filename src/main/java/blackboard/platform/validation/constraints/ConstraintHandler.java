package blackboard.platform.validation.constraints;

import blackboard.platform.validation.ConstraintViolationException;

import java.lang.annotation.Annotation;

/**
 * Checks the value of a property against one constraint annotation.
 */
public interface ConstraintHandler<A extends Annotation>
{
  /**
   * @throws ConstraintViolationException when the value breaks the constraint
   */
  void validate( Object target, Object value, A constraint ) throws ConstraintViolationException;
}
