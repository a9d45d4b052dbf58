package blackboard.platform.validation.constraints;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation as a validation constraint and names the handler that checks it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Constraint
{
  /**
   * The handler for annotations carrying this one. RUNTIME retention lets ConstrainedElement find
   * it by reflection.
   */
  Class<? extends ConstraintHandler<? extends Annotation>> value();
}
