package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JoinCondition
{
  /**
   * SQL-ish conditional expression(s) to determine whether an object is part of the
   * join set.
   * 
   * Example:
   * target_type = "external"
   */
  String[] value();

}
