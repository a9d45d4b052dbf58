/*
 * Hashes passwords with PBKDF2 and checks them against stored strings that record their own
 * parameters. encode draws a random salt from a KeyGenerator, stretches the password with a
 * SecretKeyFactory and lets the nested Settings class write "{PBKDF2}" followed by salting
 * algorithm, stretch algorithm, hash length, iterations, salt and hash, joined by colons.
 * validatePassword parses such a string and recomputes with the stored parameters, while
 * isUsingCurrentSettings reports whether those parameters equal this instance's. updateSettings,
 * called by the registry loader in the parent class, tries the new parameters on a scratch
 * instance before applying them here.
 */
package blackboard.platform.security.algorithm;

import blackboard.data.ValidationException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.Base64Codec;
import blackboard.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PBKDF2Algorithm extends PBKDF2AlgorithmManager
{
  public static final String ALGORITHM_PREFIX = "{PBKDF2}";
  private static final String DEFAULT_SALTING_ALGORITHM = "HmacSHA512";
  private static final String DEFAULT_PBK_ALGORITHM = "PBKDF2WithHmacSHA1";
  /**
   * Bytes in the derived hash; pbkdf2 converts it to bits for the key spec.
   */
  private static final int DEFAULT_HASH_LENGTH = 24;
  private static final int DEFAULT_PBK_ITERATIONS = 1300000;
  private String _saltingAlgorithm = "HmacSHA512";
  private String _stretchAlgorithm = "PBKDF2WithHmacSHA1";
  private int _hashLength = DEFAULT_HASH_LENGTH;
  private int _iterations = DEFAULT_PBK_ITERATIONS;
  /**
   * Rebuilt whenever the matching algorithm name changes, so each name and its engine stay in
   * step.
   */
  private KeyGenerator _keyGenerator;
  private SecretKeyFactory _secretKeyFactory;

  /**
   * Builds engines for the default algorithms; if either is missing, construction fails with a
   * RuntimeException.
   */
  public PBKDF2Algorithm()
  {
    try
    {
      this._keyGenerator = initializeKeyGenerator(this._saltingAlgorithm);
      this._secretKeyFactory = initializeKeyFactory(this._stretchAlgorithm);
    }
    catch (NoSuchAlgorithmException e)
    {
      LogServiceFactory.getInstance().logWarning(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void updateSettings(String salting, String stretch, int hashLength, int iterations)
    throws NoSuchAlgorithmException, InstantiationException, ValidationException
  {
    // Validate on a scratch instance first so a bad setting leaves this one untouched
    PBKDF2Algorithm algo = new PBKDF2Algorithm();

    updateSettings(algo, salting, stretch, hashLength, iterations);

    updateSettings(this, salting, stretch, hashLength, iterations);
  }

  /**
   * Each setter can throw, leaving the earlier ones already applied to algo; validate runs last
   * over the full set.
   */
  private static void updateSettings(PBKDF2Algorithm algo, String salting, String stretch, int hashLength, int iterations)
    throws ValidationException, NoSuchAlgorithmException, InstantiationException
  {
    algo.setSaltingAlgorithm(salting);
    algo.setStretchAlgorithm(stretch);
    algo.setHashLength(hashLength);
    algo.setIterations(iterations);
    algo.validate();
  }

  /**
   * Zero or negative values are rejected with InstantiationException, as in setIterations.
   */
  private void setHashLength(int hashLength)
    throws InstantiationException
  {
    if (hashLength <= 0)
    {
      throw new InstantiationException("Invalid hash length value: " + hashLength);
    }
    this._hashLength = hashLength;
  }

  @Override
  public int getHashLength()
  {
    return this._hashLength;
  }

  private void setIterations(int iterations)
    throws InstantiationException
  {
    if (iterations <= 0)
    {
      throw new InstantiationException("Invalid iterations value: " + iterations);
    }

    this._iterations = iterations;
  }

  @Override
  public int getIterations()
  {
    return this._iterations;
  }

  /**
   * The name and generator are assigned only after the new generator is built, so a rejected name
   * leaves both unchanged; setStretchAlgorithm follows the same pattern for the key factory.
   */
  private void setSaltingAlgorithm(String alg) throws NoSuchAlgorithmException
  {
    try
    {
      KeyGenerator keygen = initializeKeyGenerator(alg);

      this._saltingAlgorithm = alg;
      this._keyGenerator = keygen;
    }
    catch (NoSuchAlgorithmException e)
    {
      String msg = "Invalid salting algorithm specified: %s";
      LogServiceFactory.getInstance().logWarning(String.format(
        "Invalid salting algorithm specified: %s", new Object[] { alg }), e);
      throw e;
    }
  }

  @Override
  public String getSaltingAlgorithm()
  {
    return this._saltingAlgorithm;
  }

  private void setStretchAlgorithm(String alg) throws NoSuchAlgorithmException {
    try {
      SecretKeyFactory keyFactory = initializeKeyFactory(alg);

      this._stretchAlgorithm = alg;
      this._secretKeyFactory = keyFactory;
    }
    catch (NoSuchAlgorithmException e)
    {
      String msg = "Invalid key stretch algorithm specified: %s";
      LogServiceFactory.getInstance().logWarning(String.format(
        "Invalid key stretch algorithm specified: %s", new Object[] { alg }), e);
      throw e;
    }
  }

  @Override
  public String getStretchAlgorithm()
  {
    return this._stretchAlgorithm;
  }

  /**
   * Falls back to any provider only when SunJCE is not installed; if SunJCE exists but lacks the
   * algorithm, NoSuchAlgorithmException propagates.
   */
  private KeyGenerator initializeKeyGenerator(String algorithm)
    throws NoSuchAlgorithmException
  {
    KeyGenerator keygen;
    try
    {
      keygen = KeyGenerator.getInstance(algorithm, "SunJCE");
    }
    catch (NoSuchProviderException e)
    {
      keygen = KeyGenerator.getInstance(algorithm);
    }
    // Initialized with just a random source, so each generated key, later used as salt, has the
    // algorithm's default size.
    keygen.init(new SecureRandom());

    return keygen;
  }

  private SecretKeyFactory initializeKeyFactory(String stretchAlgorithm)
    throws NoSuchAlgorithmException
  {
    SecretKeyFactory result;
    try
    {
      result = SecretKeyFactory.getInstance(stretchAlgorithm, "SunJCE");
    }
    catch (NoSuchProviderException e)
    {
      result = SecretKeyFactory.getInstance(stretchAlgorithm);
    }

    return result;
  }

  /**
   * A fresh salt per call means encoding one password twice gives different strings, both of which
   * verify.
   */
  @Override
  public String encode(String password)
    throws GeneralSecurityException
  {
    byte[] salt = getRandomSeed();

    byte[] hash = pbkdf2(password.toCharArray(), this._iterations, salt, this._hashLength);

    Settings settings = new Settings(this._saltingAlgorithm, this._stretchAlgorithm, this._hashLength, this._iterations, salt, hash);
    return settings.toString();
  }

  private byte[] pbkdf2(char[] password, int iterations, byte[] saltBytes, int hashLength)
    throws InvalidKeySpecException
  {
    // Key length is in bits: the default 24-byte hash requests 24 * 8 = 192 bits, and getEncoded
    // returns 24 bytes.
    PBEKeySpec keySpec = new PBEKeySpec(password, saltBytes, iterations, hashLength * 
      8);

    return this._secretKeyFactory.generateSecret(keySpec).getEncoded();
  }

  /**
   * All four parameters must match; the salt is not compared. A string that fails to parse counts
   * as not current, which leads resaveCredentialsIfNecessary to re-hash it.
   */
  @Override
  public boolean isUsingCurrentSettings(String hashedPassword)
  {
    // fromString expects the text after the prefix; left in, the first field would read
    // "{PBKDF2}HmacSHA512" and never match.
    if (hashedPassword.startsWith("{PBKDF2}"))
    {
      hashedPassword = hashedPassword.substring("{PBKDF2}".length());
    }

    boolean result = false;
    Settings settings = Settings.fromString(hashedPassword);
    if (null != settings)
    {
      result = settings.getHashLength() == this._hashLength;
      result &= settings.getIterations() == this._iterations;
      result &= StringUtil.isEqual(settings.getSaltingAlgorithm(), this._saltingAlgorithm);
      result &= StringUtil.isEqual(settings.getStretchAlgorithm(), this._stretchAlgorithm);
    }
    return result;
  }

  /**
   * Any failure, including an unparsable string (fromString returns null and the next call
   * throws), bad Base64 or an unknown stored algorithm, is logged at debug level and reported as a
   * mismatch.
   */
  @Override
  public boolean validatePassword(String originalPassword, String storedPassword)
  {
    try
    {
      if (storedPassword.startsWith("{PBKDF2}"))
      {
        storedPassword = storedPassword.substring("{PBKDF2}".length());
      }

      Settings settings = Settings.fromString(storedPassword);

      byte[] testHash = getHashValue(originalPassword.toCharArray(), settings);

      return constantTimeEquals(settings.getHash(), testHash);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Unable to determine PBKDF2 settings from stored password", e);
    }

    return false;
  }

  /**
   * Uses the parameters stored with the hash, not this instance's, so changing the current
   * settings leaves existing hashes verifiable.
   */
  protected static byte[] getHashValue(char[] password, Settings settings)
    throws Exception
  {
    int iterations = settings.getIterations();
    int hashLength = settings.getHashLength();
    byte[] salt = settings.getSalt();

    // The scratch instance starts with default engines; both stored algorithm names are then
    // applied, and an unknown one throws.
    PBKDF2Algorithm algo = new PBKDF2Algorithm();

    algo.setSaltingAlgorithm(settings.getSaltingAlgorithm());
    algo.setStretchAlgorithm(settings.getStretchAlgorithm());

    return algo.pbkdf2(password, iterations, salt, hashLength);
  }

  /**
   * The encoded bytes of a freshly generated key serve as the salt.
   */
  byte[] getRandomSeed()
  {
    return this._keyGenerator.generateKey().getEncoded();
  }

  /**
   * One stored hash in parsed or built form; salt and hash stay as Base64 text until read.
   */
  static final class Settings
  {
    private String _saltingAlgorithm;
    private String _stretchAlgorithm;
    private int _hashLength;
    private int _iterations;
    private String _salt;
    private String _hash;

    /**
     * Takes raw bytes from encode; the private constructor takes fields already in text form from
     * fromString.
     */
    public Settings(String saltingAlgorithm, String stretchAlgorithm, int hashLength, int iterations, byte[] salt, byte[] hash)
    {
      this(saltingAlgorithm, stretchAlgorithm, hashLength, iterations, 
        Base64Codec.encode(salt), 
        Base64Codec.encode(hash));
    }

    private Settings(String saltingAlgorithm, String stretchAlgorithm, int hashLength, int iterations, String salt, String hash)
    {
      this._saltingAlgorithm = saltingAlgorithm;
      this._stretchAlgorithm = stretchAlgorithm;
      this._hashLength = hashLength;
      this._iterations = iterations;
      this._salt = salt;
      this._hash = hash;
    }

    /**
     * Expects exactly six colon-separated fields without the prefix, such as
     * "HmacSHA512:PBKDF2WithHmacSHA1:24:1300000:<salt>:<hash>"; a wrong count or a non-numeric
     * length or iteration count returns null.
     */
    public static Settings fromString(String str)
    {
      // split drops trailing empty strings, so an empty hash field leaves five parts and a null
      // result.
      String[] parts = str.split(":");

      if (parts.length != 6)
      {
        return null;
      }
      try
      {
        String saltingAlgorithm = parts[0];
        String stretchAlgorithm = parts[1];
        int hashLength = Integer.parseInt(parts[2]);
        int iterations = Integer.parseInt(parts[3]);
        String salt = parts[4];
        String hash = parts[5];

        return new Settings(saltingAlgorithm, stretchAlgorithm, hashLength, iterations, salt, hash);
      }
      catch (Exception ignored) {
      }
      return null;
    }

    public String getSaltingAlgorithm()
    {
      return this._saltingAlgorithm;
    }

    public String getStretchAlgorithm()
    {
      return this._stretchAlgorithm;
    }

    public int getHashLength()
    {
      return this._hashLength;
    }

    public int getIterations()
    {
      return this._iterations;
    }

    /**
     * Decoding happens here, so malformed Base64 only surfaces when salt or hash is read.
     */
    public byte[] getSalt()
      throws Exception
    {
      return Base64Codec.decodeString(this._salt);
    }

    public byte[] getHash()
      throws Exception
    {
      return Base64Codec.decodeString(this._hash);
    }

    /**
     * Field order must match the indexes fromString reads; the prefix written here is one
     * fromString does not accept, so callers strip it first.
     */
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("{PBKDF2}");
      sb.append(this._saltingAlgorithm).append(":");
      sb.append(this._stretchAlgorithm).append(":");
      sb.append(this._hashLength).append(":");
      sb.append(this._iterations).append(":");
      sb.append(this._salt).append(":");
      sb.append(this._hash);
      return sb.toString();
    }
  }
}
