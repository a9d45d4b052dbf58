package blackboard.platform.cx.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Annotation used to determine which Content Resources are handled by the component.  Add this annotation to
 * associate the component with the resource types used in export/copy operations.
 * </p>
 *
 * <p>
 * This annotation can appear on <code>CxComponent</code>s and is used to indicate the resource types handled by
 * the component.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CxResourceType
{
  /**
   * The value of this annotation is the resource type that is to be associated to this component.
   *
   * @return the resource type.
   */
  public String[] value();
}
