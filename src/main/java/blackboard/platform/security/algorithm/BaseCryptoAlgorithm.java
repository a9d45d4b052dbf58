package blackboard.platform.security.algorithm;

import blackboard.data.ValidationException;
import blackboard.platform.authentication.password.PasswordValidationAlgorithm;

/**
 * Common part of the password hashing algorithms. Each one also serves as a
 * {@link PasswordValidationAlgorithm} for the stored passwords it writes.
 */
public abstract class BaseCryptoAlgorithm implements CryptoAlgorithm, PasswordValidationAlgorithm
{
  /**
   * Null: the algorithm is tried on every stored password; subclasses with a prefix return it.
   */
  @Override
  public String getPrefix()
  {
    return null;
  }

  /**
   * Checks that the current settings can hash a password and verify it again.
   */
  protected void validate() throws ValidationException
  {
    String probe = "validate";
    try
    {
      // A full round trip catches settings that encode but cannot verify, as well as unknown
      // algorithm names.
      if (validatePassword(probe, encode(probe)))
      {
        return;
      }
    }
    catch (Exception e)
    {
      throw new ValidationException(e.getMessage(), e);
    }
    throw new ValidationException("The algorithm settings do not verify their own hashes");
  }

  /**
   * Compares two byte arrays in time that does not depend on where they differ.
   */
  protected static boolean constantTimeEquals(byte[] a, byte[] b)
  {
    if (a == null || b == null)
    {
      return false;
    }
    // A length mismatch already makes diff non-zero. Only the common length is compared, so the
    // time depends on the shorter array, not on where they differ.
    int diff = a.length ^ b.length;
    for (int i = 0; i < a.length && i < b.length; i++)
    {
      diff |= a[i] ^ b[i];
    }
    return diff == 0;
  }
}
