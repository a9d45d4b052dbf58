/*
 * Produces an LTI Basic message signature by concatenating the argument values in ascending key
 * order, appending the shared secret and hashing the result with the configured digest algorithm.
 * Only the values go into the signed string, not the keys. Any failure during signing is logged,
 * and a random formatted UUID is returned instead.
 */
package blackboard.platform.proxytool.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.SecurityProfile;
import blackboard.platform.proxytool.SecurityProfileArgs;
import blackboard.util.UuidFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SecurityProfile implementation supporting ProxyTool LTI Basic authentication.
 *
 */
@SuppressWarnings("WeakerAccess")
public class MACSecurityProfile implements SecurityProfile {

  private static final LogService LOG = LogServiceFactory.getInstance();


  @Override
  public String generateMACAuthenticationToken(Map<String, String> arguments, SecurityProfileArgs args) {

    // The cast happens before the try block, so args of the wrong type propagate
    // ClassCastException rather than falling back to a UUID.
    MACSecurityProfileArgs macArgs = (MACSecurityProfileArgs) args;
    String sharedSecret = macArgs.getSharedSecret();
    String digestAlgorithm = macArgs.getDigestAlgorithm();

    try {

      // Produce 'sorted' MAC signature.:
      // - Gather and sort all args.
      // - Get data value from each.
      // - Append data, then append shared secret.
      // - Calculate hash based on algorithm (sha1 or MD5)

      Set<String> argsKeySet = arguments.keySet();
      List<String> argsKeys = new ArrayList<String>();
      for (String k : argsKeySet) {
        argsKeys.add(k);
      }
      // Sorting uses natural String order, which is case-sensitive, so upper-case keys come before
      // lower-case ones. This makes the result independent of how the map iterates: {b=2, a=1}
      // always yields the data string 12.
      Collections.sort(argsKeys);

      StringBuilder dataValue = new StringBuilder(256);
      for (String key : argsKeys) {
        // A null value is appended as the text null.
        dataValue.append(arguments.get(key));
      }

      // The secret is placed last, so for {a=1, b=2} and secret s the hashed input is 12s.
      String withSecret = dataValue + sharedSecret;
      return ProxyToolUtil.getInstance().applyCryptographicHash(digestAlgorithm, withSecret);
    } catch (Exception e) {
      LOG.logError("Failed to generate mac.", e);
    }
    return UuidFactory.createFormattedUuid();
  }

  @Override
  public boolean supportsSecurityScheme(String scheme) {
    return scheme.equals("lti_basic_hash_message_security");
  }

  @Override
  public String generateWebserviceAuthenticationToken(Map<String, String> arguments, SecurityProfileArgs args) {
    throw new UnsupportedOperationException();
  }

}
