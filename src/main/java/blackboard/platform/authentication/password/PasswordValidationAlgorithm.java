package blackboard.platform.authentication.password;

/**
 * Checks a raw password against a stored password of one format. Implementations are registered
 * as extensions of "blackboard.platform.authPasswordValidationAlgorithm".
 */
public interface PasswordValidationAlgorithm
{
  /**
   * @return the literal prefix of the stored passwords this algorithm reads, or null to be tried
   *         on every stored password
   */
  public String getPrefix();

  /**
   * Argument order matters: the typed password first, the stored form second; swapping them still
   * compiles.
   */
  public boolean validatePassword(String rawPassword, String storedPassword);
}
