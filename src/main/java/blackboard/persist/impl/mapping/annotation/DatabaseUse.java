/*
 * A false value makes MappingEntryFactory set database, insert and update use to None, ignoring
 * @InsertUse and @UpdateUse.
 */
package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseUse
{
  boolean value();
}
