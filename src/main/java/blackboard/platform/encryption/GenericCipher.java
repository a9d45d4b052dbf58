package blackboard.platform.encryption;

import blackboard.util.ByteArrayAdapter;
import blackboard.util.Hex;
import blackboard.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class GenericCipher
{
    private String _algorithm = null;
    private String _feedbackMode = null;
    private String _paddingScheme = null;
    private Cipher _encryptor = null;
    private Cipher _decryptor = null;
    private SecretKeySpec _secretKeySpec = null;
    private static final char MASKING_CHAR = 'X'; // Masking for decrypted digits.
    public static final String DEFAULT_ALGORITHM = "Rijndael";
    public static final String DEFAULT_FEEDBACK_MODE = "ECB";
    public static final String DEFAULT_PADDING_SCHEME = "PKCS5Padding";

  /**
    * Decrypt and then mask all but the last 4 digits of the cryptedKey.
    *
    * @return A string containing the masked decrypted key or an empty string if
    * there are less than 4 digits in the decrypted key.
    * @param cryptedKey
    * @throws IllegalArgumentException
    * @throws IllegalStateException
    * @throws IllegalBlockSizeException
    * @throws BadPaddingException
    */
  public String getMaskedDecryptedKey(String cryptedKey)
  throws IllegalArgumentException, IllegalStateException,
  IllegalBlockSizeException, BadPaddingException
  {
    StringBuilder keyBuf = null;
    // Decrypt and validate cryptedKey.
    String decryptedKey = getDecryptedKey(cryptedKey);
    int numDigits = decryptedKey.length();
    if (numDigits > 3) // Mask all but last 4 digits.
    {
      int firstUnmaskedIdx = numDigits - 4;
      String strUnmaskedNum = decryptedKey.substring(firstUnmaskedIdx, numDigits);
      keyBuf = new StringBuilder(numDigits);
      for (int i = 0; i < firstUnmaskedIdx; i++)
        keyBuf.append(MASKING_CHAR);
      keyBuf.append(strUnmaskedNum);
    }
    if (null == keyBuf)
    {
      return (""); // 0 decrypted digits or 3 or less decrypted digits.
    }
    return (keyBuf.toString());
  }

  /**
    * Decrypt the cryptedKey.
    *
    * @return A string containing the decrypted key.
    * @param cryptedKey
    * @throws IllegalArgumentException
    * @throws IllegalStateException
    * @throws IllegalBlockSizeException
    * @throws BadPaddingException
    */
  public String getDecryptedKey(String cryptedKey)
  throws IllegalArgumentException, IllegalStateException,
  IllegalBlockSizeException, BadPaddingException
  {
    if (StringUtil.isEmpty(cryptedKey))
      throw new IllegalArgumentException();
    Hex hex = new Hex(cryptedKey);
    byte[] hexStringToBytes = hex.toByteArray();
    byte[] decryptedBytes = getDecryptor().doFinal(hexStringToBytes);
    String decryptedKey = null;
    if (StringUtil.isEmpty(getPaddingScheme())) // Need to remove our padding.
    {
      // Remove padding. Document contains original key length in first 4 bytes.
      byte[] unpaddedBytes = ByteArrayAdapter.unpad(decryptedBytes, 4);
      decryptedKey = new String(unpaddedBytes, StandardCharsets.UTF_8); // Convert to a string.
    }
    else // Padding will have already been removed.
    {
      decryptedKey = new String(decryptedBytes, StandardCharsets.UTF_8);
    }
    return (decryptedKey);
  }

  /**
    * Encrypt the strKey argument.
    *
    * @return A string containing the encrypted key.
    * @param strKey
    * @throws IllegalArgumentException
    * @throws IllegalStateException
    * @throws IllegalBlockSizeException
    * @throws BadPaddingException
    */
  public String getEncryptedKey(String strKey)
  throws IllegalArgumentException, IllegalStateException,
  IllegalBlockSizeException, BadPaddingException
  {
    if (StringUtil.isEmpty(strKey))
      throw new IllegalArgumentException();
    byte[] keyBytes = strKey.getBytes(StandardCharsets.UTF_8); // Create a byte array from strKey.
    // Encrypt keyBytes.
    byte[] encryptedBytes = null;
    if (StringUtil.isEmpty(getPaddingScheme())) // Need to pad the keyBytes.
    {
      // Add padding. Need to add 4 more bytes for length of original string.
      byte[] paddedBytes = ByteArrayAdapter.pad(keyBytes, getPaddedLength(keyBytes));
      encryptedBytes = getEncryptor().doFinal(paddedBytes);
    }
    else // Padding will be added automatically.
    {
      encryptedBytes = getEncryptor().doFinal(keyBytes);
    }
    Hex hex = new Hex(encryptedBytes); // Convert encryptedBytes to a hex string.
    return (hex.toString());
  }

  /**
   * Returns the current BlockSize for the cipher.
   *
   * @return block size, in bytes, of the cipher.
   */
  private int getBlockSize()
  {
    return getEncryptor().getBlockSize();
  }

  /**
   * Returns the padded array length.
   *
   * @param unpaddedBytes   bytes array.
   * @return padded array length.
   */
  private int getPaddedLength(byte[] unpaddedBytes)
  {
    return ByteArrayAdapter.getPaddedLength(unpaddedBytes, getBlockSize());
  }

  /**
   * Get a new cipher instance.
   *
   * @return Cipher instance    The new instance.
   */
  protected Cipher getCipherInstance()
  throws NoSuchAlgorithmException, NoSuchPaddingException, Exception
  {
    Cipher cipher; // Instance to return.
    // Create cipherSpec string.
    StringBuilder cipherSpec = new StringBuilder(getAlgorithm());
    if (StringUtil.notEmpty(getFeedbackMode()))
    {
      cipherSpec.append("/");
      cipherSpec.append(getFeedbackMode());
    }
    if (StringUtil.notEmpty(getPaddingScheme()))
    {
      cipherSpec.append("/");
      cipherSpec.append(getPaddingScheme());
    }
    cipher = Cipher.getInstance(cipherSpec.toString(), SecurityProvider.getSecurityProvider());
    return (cipher);
  }

  /**
   * @param algorithm             the algorithm to set
   */
  protected void setAlgorithm(String algorithm)
  {
    _algorithm = algorithm;
  }

  /**
   * @return the algorithm
   */
  private String getAlgorithm()
  {
    return _algorithm;
  }

  /**
   * @param mode                  the feed back mode to set
   */
  protected void setFeedbackMode(String mode)
  {
    _feedbackMode = mode;
  }

  /**
   * @return the feedbackMode
   */
  private String getFeedbackMode()
  {
    return _feedbackMode;
  }

  /**
   * @param scheme                the padding scheme to set
   */
  protected void setPaddingScheme(String scheme)
  {
    _paddingScheme = scheme;
  }

  /**
   * @return the scheme
   */
  private String getPaddingScheme()
  {
    return _paddingScheme;
  }

  /**
   * @param secretKeySpec         the secretKeySpec to set
   */
  private void setSecretKeySpec(SecretKeySpec secretKeySpec)
  {
    _secretKeySpec = secretKeySpec;
  }

  /**
   * @param secretKeyInput        the secretKeySpec input to set
   */
  protected void setSecretKeySpec(byte[] secretKeyInput)
  {
    if (secretKeyInput == null) {
      throw new IllegalArgumentException();
    }
    if (getAlgorithm() == null) {
      throw new IllegalArgumentException();
    }
    setSecretKeySpec(new SecretKeySpec(secretKeyInput, getAlgorithm()));
  }

  /**
   * @return the _secretKeySpec
   */
  protected SecretKeySpec getSecretKeySpec()
  {
    return _secretKeySpec;
  }

  /**
   * @param decryptor             the decryptor to set
   */
  protected void setDecryptor(Cipher decryptor)
  {
    _decryptor = decryptor;
  }

  /**
   * @return the _decryptor
   */
  private Cipher getDecryptor()
  {
    return _decryptor;
  }

  /**
   * @param encryptor             the encryptor to set
   */
  protected void setEncryptor(Cipher encryptor)
  {
    _encryptor = encryptor;
  }

  /**
   * @return the encryptor
   */
  private Cipher getEncryptor()
  {
    return _encryptor;
  }

}
