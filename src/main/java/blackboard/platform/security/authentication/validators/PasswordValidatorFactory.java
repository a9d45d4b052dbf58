/*
 * Builds a throwaway PasswordValidator for one login attempt, closing over the submitted token and
 * the stored value. A caller validates first, then may ask whether the stored form is out of date
 * and re-save the submitted clear text.
 */
package blackboard.platform.security.authentication.validators;

import blackboard.platform.authentication.impl.DefaultUsernamePasswordValidator;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.platform.security.authentication.SessionStub;

/**
 * Picks the validator for a submitted password. Only clear-text submissions are validated here
 * (through the registered password algorithms); challenge-response submissions get none.
 */
public class PasswordValidatorFactory
{
  public static PasswordValidator getValidator(final String userToken, final String dbUserPass, boolean useChallenge,
                                               SessionStub sessionStub)
  {
    // A null return means no validator applies, so callers must check for null before calling
    // validate.
    if (useChallenge || dbUserPass == null)
    {
      return null;
    }
    return new PasswordValidator()
    {
      @Override
      public boolean validate()
      {
        return DefaultUsernamePasswordValidator.isValidPassword(userToken, dbUserPass);
      }

      @Override
      public boolean shouldPasswordBeResaved()
      {
        // A re-save is asked for whenever CryptoAlgorithmManager does not report the stored
        // value's format as current.
        return !CryptoAlgorithmManager.isCurrent(dbUserPass);
      }

      @Override
      public String getDecodedPassword()
      {
        // Returns the submitted token unchanged; it is clear text because challenge submissions
        // never reach this validator.
        return userToken;
      }
    };
  }
}
