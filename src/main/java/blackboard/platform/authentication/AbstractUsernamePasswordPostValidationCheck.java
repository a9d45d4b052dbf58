package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Base class for {@link UsernamePasswordPostValidationCheck} implementations.
 */
@PublicAPI
public abstract class AbstractUsernamePasswordPostValidationCheck implements UsernamePasswordPostValidationCheck
{
  
}
