package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface UsernamePasswordPreValidationCheck
{
  /**
   * Extension point id for checks run on the raw username and password before the main validation
   * step.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.authUserPassPreValidation";

  /**
   * This checks or processes the user, before the validation occurs.
   * NOTE: Any exceptions thrown in this routine will be treated as a success,
   * and no further pre-processing will occur (however the validation is still
   * done).
   *
   * @param username
   * @param password
   * @return ValidationResult
   */
  public ValidationResult preValidationChecks(String username, String password);
}
