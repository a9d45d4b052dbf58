/*
 * Contract for a password hashing scheme: encoding, verification, staleness checks and persisted
 * settings.
 */
package blackboard.platform.security.algorithm;

public interface CryptoAlgorithm
{
  String encode(String password)
    throws Exception;

  boolean validatePassword(String password, String storedHash);

  boolean isUsingCurrentSettings(String storedHash);

  void loadSettings();

  void saveSettings();
}
