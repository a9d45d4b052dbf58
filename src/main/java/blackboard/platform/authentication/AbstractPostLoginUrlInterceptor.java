/*
 * Skeletal base class for post-login URL interceptors; it adds no behavior.
 */
package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public abstract class AbstractPostLoginUrlInterceptor implements PostLoginUrlInterceptor
{

}
