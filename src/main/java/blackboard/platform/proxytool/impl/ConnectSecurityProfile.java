/*
 * Builds a web service authentication token by hashing the upper-cased ourguid argument, the
 * shared secret and the UTC date and minute of the timestamp argument, then appending the ourguid
 * unchanged after a pipe. The secret and digest algorithm come from ConnectSecurityProfileArgs, so
 * the args passed in must be of that type. Any failure while building the token is logged, and a
 * new formatted UUID is returned in its place.
 */
package blackboard.platform.proxytool.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.SecurityProfile;
import blackboard.platform.proxytool.SecurityProfileArgs;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.UuidFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Default SecurityProfile implementation supporting ProxyTool web service authentication.
 *
 */
@SuppressWarnings("WeakerAccess")
public class ConnectSecurityProfile implements SecurityProfile {

  private static final LogService LOG = LogServiceFactory.getInstance();


  @Override
  public String generateWebserviceAuthenticationToken(Map<String, String> arguments, SecurityProfileArgs args) {

    // The cast sits outside the try block, so an args object of another type throws
    // ClassCastException to the caller instead of producing the UUID fallback.
    ConnectSecurityProfileArgs connectArgs = (ConnectSecurityProfileArgs) args;
    String sharedSecret = connectArgs.getSharedSecret();
    String digestAlgorithm = connectArgs.getDigestAlgorithm();

    try {
      // Both formatters are created on each call, so no SimpleDateFormat instance is shared
      // between threads.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
      SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");

      // Specifying UTC as trial time is based on UTC
      TimeZone utcTimezone = TimeZone.getTimeZone("UTC");
      dateFormat.setTimeZone(utcTimezone);
      timeFormat.setTimeZone(utcTimezone);

      // The timestamp is read as epoch milliseconds. If it is missing or not a number,
      // Long.valueOf throws and the catch returns a UUID. A value whose UTC time is 09:05 gives
      // the time part 0905.
      Date trialTime = new Date(Long.valueOf(arguments.get("timestamp")));

      String dateStr = dateFormat.format(trialTime);
      String timeStr = timeFormat.format(trialTime);

      // The key is OURGUID|secret|yyyyMMdd|HHmm. Because only the guid is upper-cased, guids that
      // differ only in letter case hash the same. A missing ourguid throws NullPointerException
      // here, which leads to the UUID return.
      String key = new StringBuilder()
          .append(arguments.get("ourguid").toUpperCase())
          .append("|")
          .append(sharedSecret)
          .append("|")
          .append(dateStr)
          .append("|")
          .append(timeStr).toString();

      String result = SecurityUtil.calculateHash(key, digestAlgorithm);

      // The returned token is hash|ourguid, with the guid in its original case.
      return new StringBuilder()
          .append(result)
          .append("|")
          .append(arguments.get("ourguid"))
          .toString();
    } catch (Exception e) {
      LOG.logError("Failed to generate connect authentication token", e);
    }
    return UuidFactory.createFormattedUuid();
  }

  @Override
  public String generateMACAuthenticationToken(Map<String, String> arguments, SecurityProfileArgs args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean supportsSecurityScheme(String scheme) {
    // The match is exact and case-sensitive, and a null scheme throws NullPointerException.
    return scheme.equals("bb:connect-ws-security");
  }
}
