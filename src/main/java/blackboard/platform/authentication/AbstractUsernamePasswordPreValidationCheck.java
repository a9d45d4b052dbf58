package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Base class for {@link UsernamePasswordPreValidationCheck} implementations.
 */
@PublicAPI
public abstract class AbstractUsernamePasswordPreValidationCheck implements UsernamePasswordPreValidationCheck
{
  
}
