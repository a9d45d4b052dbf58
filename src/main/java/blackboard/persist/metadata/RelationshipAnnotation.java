package blackboard.persist.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the kind of a {@link Relationship} implementation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RelationshipAnnotation
{
  /**
   * Read from the implementing class at run time; false unless set.
   */
  boolean isFileRelationship() default false;
}
