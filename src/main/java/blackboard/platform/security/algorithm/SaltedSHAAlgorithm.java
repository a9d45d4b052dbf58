/*
 * Hashes passwords with a random salt and a repeated message digest, and checks a password by
 * rebuilding the hash from the settings written into the stored string. encode uses the instance's
 * current settings, while validatePassword reads the digest algorithm, iteration count and salt
 * from the stored value, so hashes written under older settings still verify.
 * isUsingCurrentSettings tells whether a stored value matches the present settings. loadSettings
 * and saveSettings move the three settings to and from the system registry.
 */
package blackboard.platform.security.algorithm;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.Base64Codec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.KeyGenerator;

/**
 * The default password hash: a random salt from a key generator, then the message digest of salt
 * and password applied the given number of times. Stored as
 * "{SSHA}saltingAlgorithm:hashingAlgorithm:iterations:base64 salt:base64 hash".
 */
public class SaltedSHAAlgorithm extends BaseCryptoAlgorithm
{
  public static final String ALGORITHM_PREFIX = "{SSHA}";
  private static final String REGISTRY_SALTING_ALGORITHM = "blackboard.secure.auth.ssha.salting.algorithm";
  private static final String REGISTRY_HASHING_ALGORITHM = "blackboard.secure.auth.ssha.hashing.algorithm";
  private static final String REGISTRY_ITERATIONS = "blackboard.secure.auth.ssha.iterations";

  private String _saltingAlgorithm = "HmacSHA512";
  private String _hashingAlgorithm = "SHA-512";
  private int _iterations = 3000;

  @Override
  public String getPrefix()
  {
    return ALGORITHM_PREFIX;
  }

  @Override
  public String encode(String password) throws GeneralSecurityException
  {
    KeyGenerator keygen = KeyGenerator.getInstance(_saltingAlgorithm);
    // The salt is the encoded bytes of a freshly generated key of the salting algorithm, so its
    // length follows that algorithm's default key size.
    byte[] salt = keygen.generateKey().getEncoded();
    byte[] hash = hash(password, _hashingAlgorithm, _iterations, salt);
    return ALGORITHM_PREFIX + _saltingAlgorithm + ":" + _hashingAlgorithm + ":" + _iterations + ":"
           + Base64Codec.encode(salt) + ":" + Base64Codec.encode(hash);
  }

  @Override
  public boolean validatePassword(String password, String storedHash)
  {
    String[] parts = parts(storedHash);
    if (parts == null || password == null)
    {
      return false;
    }
    try
    {
      // The salting algorithm in parts[0] is not needed here, because the stored salt is used as
      // it is. A non-numeric iteration count or bad Base64 lands in the catch and yields false.
      byte[] hash = hash(password, parts[1], Integer.parseInt(parts[2]), Base64Codec.decodeString(parts[3]));
      return constantTimeEquals(Base64Codec.decodeString(parts[4]), hash);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Unable to read salted SHA settings from stored password", e);
      return false;
    }
  }

  @Override
  public boolean isUsingCurrentSettings(String storedHash)
  {
    String[] parts = parts(storedHash);
    // Iterations are compared as text, so a stored "03000" counts as out of date against 3000.
    return parts != null && parts[0].equals(_saltingAlgorithm) && parts[1].equals(_hashingAlgorithm)
           && parts[2].equals(Integer.toString(_iterations));
  }

  @Override
  public void loadSettings()
  {
    _saltingAlgorithm = SystemRegistryUtil.getString(REGISTRY_SALTING_ALGORITHM, _saltingAlgorithm);
    _hashingAlgorithm = SystemRegistryUtil.getString(REGISTRY_HASHING_ALGORITHM, _hashingAlgorithm);
    // A non-numeric registry value makes parseInt throw NumberFormatException out of this method,
    // after both algorithm names have already been replaced.
    _iterations = Integer.parseInt(SystemRegistryUtil.getString(REGISTRY_ITERATIONS, Integer.toString(_iterations)));
  }

  @Override
  public void saveSettings()
  {
    SystemRegistryUtil.setString(REGISTRY_SALTING_ALGORITHM, _saltingAlgorithm);
    SystemRegistryUtil.setString(REGISTRY_HASHING_ALGORITHM, _hashingAlgorithm);
    SystemRegistryUtil.setString(REGISTRY_ITERATIONS, Integer.toString(_iterations));
  }

  private static String[] parts(String storedHash)
  {
    if (storedHash == null || !storedHash.startsWith(ALGORITHM_PREFIX))
    {
      return null;
    }
    String[] parts = storedHash.substring(ALGORITHM_PREFIX.length()).split(":");
    // Exactly five fields are needed. An empty last field is lost, because split drops trailing
    // empty strings, so "a:b:3000:salt:" gives four parts and null.
    return parts.length == 5 ? parts : null;
  }

  private static byte[] hash(String password, String algorithm, int iterations, byte[] salt)
    throws GeneralSecurityException
  {
    MessageDigest md = MessageDigest.getInstance(algorithm);
    md.update(salt);
    byte[] hash = md.digest(password.getBytes(StandardCharsets.UTF_8));
    // The first digest covers the salt, then the password; each later pass digests only the
    // previous hash, since digest resets the MessageDigest. With 3000 iterations there are 3000
    // digests in all, and a count of 0 or less still gives one.
    for (int i = 1; i < iterations; i++)
    {
      hash = md.digest(hash);
    }
    return hash;
  }
}
