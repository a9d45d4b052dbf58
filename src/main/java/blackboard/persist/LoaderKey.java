package blackboard.persist;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for persisters/loaders to reference the key they use to identify
 * themself over the course of the persistence layer.
 * <p>
 * Note that the convention is for loaders and persisters to activate their
 * functionality with the convention below: <br>
 * Loader =&gt; "blackboard.persist.&lt;key&gt;.loader" <br>
 * Persister =&gt; "blackboard.persist.&lt;key&gt;.persister"
 */
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface LoaderKey
{

  /**
   * Returns the value of the key identified in the annotation.
   * 
   * @return the value of this annotation.
   */
  String value();

}
