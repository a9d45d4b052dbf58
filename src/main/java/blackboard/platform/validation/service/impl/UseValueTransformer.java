/*
 * Names the ValueTransformer that ConstrainedMethod applies to getter results of the annotated
 * type.
 */
package blackboard.platform.validation.service.impl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UseValueTransformer
{
  Class<? extends ValueTransformer> value();
}
