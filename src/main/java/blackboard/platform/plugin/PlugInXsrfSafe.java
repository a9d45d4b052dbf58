package blackboard.platform.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for PlugIn controllers.  If a controller class is annotated
 * with this marker then the PlugIn developer certifies that all entry points
 * by the controller are XSRF-safe, either because no forms on the pages controlled
 * by the controller are XSRF-sensitive or because all the forms are XSRF-protected.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PlugInXsrfSafe {}
