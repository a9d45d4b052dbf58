/*
 * Field annotation read by MappingEntryFactory. value lists the columns, def overrides the derived
 * Java name, and the flags select mapping variants.
 */
package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column
{
  String[] value();
  String def() default "";
  boolean lob() default false;
  boolean multiByte() default false;
  boolean simple() default false;
}
