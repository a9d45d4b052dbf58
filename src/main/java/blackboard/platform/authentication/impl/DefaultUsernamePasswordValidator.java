package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.platform.authentication.AbstractUsernamePasswordValidator;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.ValidationResult;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.authentication.password.PasswordValidationAlgorithm;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.multitenancy.MultiTenancyUsernameHelper;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.platform.security.authentication.BbAuthenticationFailedException;
import blackboard.util.BundleUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * This class takes care of the default RDBMS username/password authentication. This uses the built in Bb credentials
 * stored in the user table and the registered password validation algorithms to determine if a user is authentic.
 */
public class DefaultUsernamePasswordValidator extends AbstractUsernamePasswordValidator
{
  private AuthenticationProvider _authenticationProvider;

  /**
   * Constructor for the validator.
   *
   * @param authenticationProvider
   */
  public DefaultUsernamePasswordValidator(AuthenticationProvider authenticationProvider)
  {
    _authenticationProvider = authenticationProvider;
  }

  @SuppressWarnings({
        "synthetic-access", "hiding"
      })
  @Override
  public ValidationResult validate(String username, String password)
  {
    // Every outcome is reported on this result; no exception escapes validate.
    ValidationResult result = new ValidationResult(_authenticationProvider);

    try
    {
      // Only one user is looked up by name; a user that is not found yields Continue so later
      // providers in the chain can try.
      User user = MultiTenancyUsernameHelper.Factory.getInstance().getUserByUserNameFromDB(username);
      if (user != null)
      {
        if (isValidPassword(password, user.getPassword()))
        {
          // The key is the name as supplied, not as stored on the user.
          result.setUserKey(username);
          result.setStatus(ValidationStatus.Success);
          // resave the credentials if necessary
          PrivilegedAction<BbAuthenticationFailedException> action = new PrivilegedAction<BbAuthenticationFailedException>() {

            @Override
            public BbAuthenticationFailedException run()
            {
              try
              {
                // May re-store the credentials when the stored form needs updating, after the raw
                // password has matched.
                CryptoAlgorithmManager.resaveCredentialsIfNecessary(user, password);
              }
              catch (BbAuthenticationFailedException badException)
              {
                // The checked exception is returned rather than thrown because
                // PrivilegedAction.run cannot throw it; it is rethrown below.
                return badException;
              }
              return null;
            }
          };
          // the resave runs as a privileged action
          BbAuthenticationFailedException bafException = AccessController.doPrivileged(action);
          if(null != bafException)
          {
            // Lands in the catch below, so a failed resave turns a correct password into an Error
            // result.
            throw bafException;
          }
        }
        else
        {
          result.setStatus(ValidationStatus.UserDenied);
          result.setMessage(BundleUtil.getMessage("auth_provider", "login.access.denied"));
        }
      }
      else
      {
        result.setStatus(ValidationStatus.Continue);
      }
    }
    catch (Exception e)
    {
      result.setStatus(ValidationStatus.Error);
      result.setException(e);
      // The error message is the same as for a wrong password, so the user cannot tell the two
      // apart.
      result.setMessage(BundleUtil.getMessage("auth_provider", "login.access.denied"));
    }

    return result;
  }

  /**
   * Checks the supplied password against a stored password and returns whether or not the password provided matches the
   * stored password.
   *
   * @param rawPassword
   *          The raw password
   * @param storedPassword
   *          The stored password
   * @return True if the raw password matches the stored password, otherwise false.
   */
  public static boolean isValidPassword(String rawPassword, String storedPassword)
  {
    Collection<PasswordValidationAlgorithm> algorithms = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.authPasswordValidationAlgorithm");
    for (PasswordValidationAlgorithm algorithm : algorithms)
    {
      String prefix = algorithm.getPrefix();
      // A null prefix means the algorithm is tried on every stored password. Otherwise the stored
      // value must start with the literal prefix; Pattern.quote keeps regex characters in the
      // prefix from being interpreted.
      if (prefix == null || storedPassword.matches(String.format("^%s.*$", Pattern.quote(prefix))))
      {
        if (algorithm.validatePassword(rawPassword, storedPassword))
        {
          return true;
        }
      }
    }
    // Returns false when no algorithm is registered or none accepts the password; a null stored
    // password fails as soon as a prefix check runs.
    return false;
  }

}
