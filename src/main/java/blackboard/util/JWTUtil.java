package blackboard.util;

import com.auth0.jwt.algorithms.Algorithm;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Provides helper methods for dealing with JSON Web Tokens.
 * <br><br>
 * Please use the auth0 classes to generate new JWT tokens.
 * <br><br>
 * This class provides convenience classes to assist in making it more consistent to generate new tokens.
 */
public class JWTUtil {

  /** Hashing algorithm used to sign the JWT.  For our purposes, we will be using HS256: HMAC using SHA-256 hash algorithm **/
  private static final String ALGORITHM_NAME_HS256 = "HS256";
  // header param names
  /** Name of 'alg' overall value for use in header section of JWT. **/
  private static final String JWT_HEADER_NAME_ALGORITHM = "alg";
  /** Name of 'typ' overall value for use in header section of JWT. **/
  private static final String JWT_HEADER_NAME_TYPE = "typ";
  // header param values
  /** Value of 'typ' for use in header section of JWT. **/
  private static final String JWT_HEADER_VALUE_JWT = "JWT";

  /**
   * Helper method to get a map of items used in the header of the JWT.
   *
   * @param algorithm Algorithm used to sign and validate the token.  Currently only HS256 supported.
   * @return Map of items used in the header of the JWT.
   */
  public static Map<String, Object> getHeaderMap(final JWTAlgorithm algorithm) {
    // The returned map is immutable, and algorithm must not be null. It produces {"alg": "HS256",
    // "typ": "JWT"}.
    return ImmutableMap.of(JWT_HEADER_NAME_ALGORITHM, algorithm.getAlgorithm(), JWT_HEADER_NAME_TYPE, JWT_HEADER_VALUE_JWT);
  }

  /**
   * Enum defining valid JWT Algorithims.
   * <br>
   * Using enum ensures that only valid values can be passed.
   */
  public static enum JWTAlgorithm {
    /** HMAC using SHA-256 hash algorithm **/
    HS256(ALGORITHM_NAME_HS256);

    /** Text representation of the algorithm to use in the header. **/
    private final String _algorithm;

    /**
     * Cunstructor.
     * @param algorithm Text representation of the algorithm to use in the header.
     */
    private JWTAlgorithm(String algorithm) {
      // Holds the header value written under "alg".
      _algorithm = algorithm;
    }

    /**
     * Convert this instance into the relevant implementation of Algorithm.
     * <br><br>
     * Currently this is only HMAC256 implementation.
     * @param secret Secret used to sign the JWT token.
     * @return Implementation of Algorithm, based on this instance.
     * @throws IllegalArgumentException
     * @throws UnsupportedEncodingException
     */
    public Algorithm getJWTAlgorithmToSignWith(final String secret) throws IllegalArgumentException, UnsupportedEncodingException {
      // Null is returned for any name without a branch. HS256 is the only constant and it has a
      // branch, so this currently never returns null.
      Algorithm algorithm = null;
      if (ALGORITHM_NAME_HS256.equals(_algorithm)) {
        // Exceptions thrown by the auth0 HMAC256 factory for the secret propagate to the caller.
        algorithm = Algorithm.HMAC256(secret);
      }

      return algorithm;
    }

    /**
     * Get the text representation of the algorithm for use in the JWT token.
     * @return Text representation of the algorithm.
     */
    public String getAlgorithm() {
      // Also used as the "alg" header value.
      return _algorithm;
    }

  }
}
