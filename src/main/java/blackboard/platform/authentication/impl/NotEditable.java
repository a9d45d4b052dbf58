package blackboard.platform.authentication.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation may be used on subclasses of AuthenticationProviderHandler which are not editable.
 */
@Target(
    { ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface NotEditable
{
}
