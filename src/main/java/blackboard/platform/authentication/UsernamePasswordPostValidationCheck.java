package blackboard.platform.authentication;

import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface UsernamePasswordPostValidationCheck
{
  /**
   * Extension point id for checks run on the local user after username/password validation has
   * succeeded.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.authUserPassPostValidation";

  /**
   * This post-processes the user, after validation succeeds.
   * NOTE: Any exceptions thrown in this routine will be treated as a success.
   *
   * @param user - a recently authenticated user from a local db provider
   * @return ValidationResult
   */
  public ValidationResult postValidationChecks(User user);
}
