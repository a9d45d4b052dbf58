package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Base class for {@link UsernamePasswordValidator} implementations.
 */
@PublicAPI
public abstract class AbstractUsernamePasswordValidator implements UsernamePasswordValidator
{

}
