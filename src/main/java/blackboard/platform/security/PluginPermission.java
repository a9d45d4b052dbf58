package blackboard.platform.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The permission an extension's code needs to call the annotated interface method; checked by
 * {@link PermissionInterfaceFactory} proxies.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginPermission
{
  /**
   * "attribute" or "persist".
   */
  String type();

  /**
   * Permission name, passed as the first constructor argument.
   */
  String name();

  /**
   * Actions string, passed as the second argument.
   */
  String actions();
}
