package blackboard.persist.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of an id property that refers to another entity type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReferenceAttribute
{
  /** The name of the attribute holding the id. */
  String name();

  /** The class of the entity referred to. */
  Class<?> type();

  /** Whether the reference is offered as a related attribute. */
  boolean include() default true;
}
