package blackboard.persist.impl.mapping.annotation;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Signifies that the annotated bean should be bound to a database table.  A second annotation, {@link Column},
 * should be used to map individual properties to table columns.
 */
@Inherited
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface Table
  {
  /**
   * The actual database table name.
   *
   * @return table name
   */
  String value();

  /**
   * The table alias to use in queries.  If not specified, no alias is applied.
   *
   * @return alias
   */
  String alias() default "";

  /**
   * The primary sequence for this table, which specifies the database sequence used to generate identifiers for this
   * object.
   *
   * @return primary sequence
   */
  String primarySequence() default "";
  }
