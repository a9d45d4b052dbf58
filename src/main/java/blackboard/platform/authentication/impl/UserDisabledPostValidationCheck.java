/*
 * Post-validation step that denies login to a user who is marked unavailable or whom the user
 * manager reports as disabled. That case returns UserDenied with a localized message. Every other
 * case, including a null user, returns Continue with no message.
 */
package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.platform.authentication.AbstractUsernamePasswordPostValidationCheck;
import blackboard.platform.authentication.ValidationResult;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.user.UserManagerFactory;
import blackboard.util.BundleUtil;

public class UserDisabledPostValidationCheck extends AbstractUsernamePasswordPostValidationCheck
{
  public static final String EXTENSION_ID = "blackboard.platform.userDisabledPostValidationCheck";

  /** {@inheritDoc} */
  @Override
  public ValidationResult postValidationChecks(User user)
  {
    ValidationResult result = new ValidationResult(null);
    result.setStatus(ValidationStatus.Continue);
    
    // check if the user is disabled
    if (user != null && (!user.getIsAvailable() || 
        UserManagerFactory.getInstance().isUserDisabled(user)))
    {
      // Reached only for a non-null user. Because of short-circuiting, the user manager is asked
      // only when the availability flag is true.
      result.setStatus(ValidationStatus.UserDenied);
      result.setMessage(BundleUtil.getMessage("security", "auth.impl.access.disabled"));
    }
    return result;
  }
}
