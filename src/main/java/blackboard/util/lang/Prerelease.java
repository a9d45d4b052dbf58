package blackboard.util.lang;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <P>
 * This annotation is attached to methods, interfaces and classes that will be
 * utilized by a future release of Blackboard Learn, this annotation can not be
 * inherited and does not carry over to classes which extend this interface.
 * </P>
 * 
 * <P>
 * Once the developer has moved the API into final form they should amend their
 * sub-interfaces to include the {@link StableAPI} annotation designating them
 * as developer stable. And that super interface that promised access in a future
 * release should then remove their {@link Prerelease} annotation.
 * </P>
 * 
 * 
 */
@Retention(RetentionPolicy.CLASS)
@PublicAPI
public @interface Prerelease
{

}
