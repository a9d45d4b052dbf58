package blackboard.platform.security.authentication.validators;

/**
 * Checks one submitted password against one stored password.
 */
public interface PasswordValidator
{
  /**
   * True if the submitted password matches the stored one.
   */
  public boolean validate();

  /**
   * @return true if the stored password should be written again in the current format
   */
  public boolean shouldPasswordBeResaved();

  /**
   * @return the clear-text password, for re-saving
   */
  public String getDecodedPassword();
}
