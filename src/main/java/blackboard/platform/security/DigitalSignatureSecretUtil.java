package blackboard.platform.security;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.UuidFactory;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs data with the installation's secret (kept in the system registry, created on first use),
 * so that values handed to the browser can be checked when they come back.
 */
class DigitalSignatureSecretUtil
{
  private static final String SECRET_KEY = "digital_signature_secret";
  private static final String ALGORITHM = "HmacSHA256";

  static String getSignature(String data) throws BbSecurityException
  {
    try
    {
      Mac mac = Mac.getInstance(ALGORITHM);
      // The key is the secret's UTF-8 bytes, so a stored secret gives the same signatures after a
      // restart.
      mac.init(new SecretKeySpec(getSecret().getBytes(StandardCharsets.UTF_8), ALGORITHM));
      byte[] sig = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : sig)
      {
        // Two lowercase hex digits per byte: the 32-byte HMAC-SHA256 result becomes a 64-character
        // string, and a byte of -1 prints as ff.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    }
    catch (Exception e)
    {
      // Any failure, including a missing algorithm or a registry error while reading the secret,
      // comes back as BbSecurityException.
      throw new BbSecurityException("Unable to sign data", e);
    }
  }

  /**
   * Synchronized so that concurrent first calls in this JVM cannot create and store two different
   * secrets.
   */
  private static synchronized String getSecret()
  {
    String secret = SystemRegistryUtil.getString(SECRET_KEY, null);
    if (secret == null)
    {
      secret = UuidFactory.createUuid();
      SystemRegistryUtil.setString(SECRET_KEY, secret);
    }
    return secret;
  }
}
