package blackboard.platform.session.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.session.BbSession;
import blackboard.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Class used to calculate and manage session fingerprints. The session fingerprint is a hash
 * of the request's IP address and/or User-Agent header, depending on the configured content setting.
 */
public class SessionFingerprintHelper
{
  public static final String ENABLED_KEY = "session.fingerprint.enabled";
  public static final String CONTENT_KEY = "session.fingerprint.content";
  public static final String ACTION_KEY = "session.fingerprint.action";
  public static final String FILTER_KEY = "session.fingerprint.filter";

  /* FP_SECRET is prefixed to the hashed fingerprint content */
  private static final String FP_SECRET = "fp";
  private static final String USER_AGENT_HEADER = "User-Agent";
  private static final Pattern IP_PATTERN = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/?(\\d{0,2})$");

  public enum Content
  {
    ip,
    userAgent,
    ipAndUserAgent;
  }

  public enum Action
  {
    log,
    logAndInvalidate;
  }

  /**
   * Maps each ignored address, packed into a long, to its right shift: 32 minus the prefix length,
   * or 0 for an exact address.
   */
  private final Map<Long, Integer> _ignoredIpSubnets = new HashMap<Long, Integer>();

  /**
   * Configure the fingerprint helper, and load ignored IP CIDR ranges from a provided file.
   */
  public SessionFingerprintHelper(File ignoredIpFile)
  {
    // A missing or null file leaves the ignore list empty.
    if (ignoredIpFile != null && ignoredIpFile.exists())
    {
      try (FileInputStream fis = new FileInputStream(ignoredIpFile))
      {
        parseIgnoredIps(fis);
      }
      catch (IOException e)
      {
        LogServiceFactory.getInstance().logError("Could not load ignored IP file for session fingerprinting.");
      }
    }
  }

  /**
   * Configure the fingerprint helper, and load ignored IP CIDR ranges from a provided input stream.
   */
  public SessionFingerprintHelper(InputStream is)
  {
    if (is != null)
    {
      parseIgnoredIps(is);
    }
  }

  /**
   *
   * Parses through each line of the stream to find valid IP addresses.
   *
   * Handles IP addresses (e.g., 203.0.113.0) and CIDR blocks (e.g., 203.0.113.0/24), ignoring any lines
   * that are not valid either. A plain IP address matches only itself, while a CIDR block such as
   * "203.0.113.0/24" matches any IP whose first 24 bits are the same.
   *
   */
  private void parseIgnoredIps(InputStream is)
  {
    try
    {
      BufferedReader r = new BufferedReader(new InputStreamReader(is));
      String line = null;
      while ((line = r.readLine()) != null)
      {
        // Lines that do not match are skipped without a log entry.
        Matcher m = IP_PATTERN.matcher(line);
        if (m.matches())
        {
          // Read the IP into a single long for easy processing
          long p1 = Long.parseLong(m.group(1));
          long p2 = Long.parseLong(m.group(2));
          long p3 = Long.parseLong(m.group(3));
          long p4 = Long.parseLong(m.group(4));

          // Get the subnet information
          String prefixStr = m.group(5);
          int prefixShift = 0;
          if (StringUtil.notEmpty(prefixStr))
          {
            // To make it easier to calculate the subnet later we'll generate the shift how far right we'd need to shift
            // to get the prefix.
            // if int is 32 bits, for a subnet of 24 we'll save off the shift of 8 (32 - 24 = 8)
            prefixShift = 32 - Integer.parseInt(prefixStr);
          }

          // Generate a long with the same bit pattern as the IP (it'll be unsigned)
          long ip = p4 + (p3 << 8) + (p2 << 16) + (p1 << 24);
          // The key is the address as written; a later line with the same address replaces the
          // earlier shift.
          _ignoredIpSubnets.put(ip, prefixShift);
        }
      }
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Could not load ignored IP file for session fingerprinting.");
    }
  }

  public SessionFingerprintHelper() {}

  /**
   * Whether fingerprinting is enabled and the given session belongs to a valid user
   */
  public boolean shouldFingerprintSession(BbSession session)
  {
    // Anonymous sessions, which have no valid user id, are never fingerprinted.
    return isFingerprintingEnabled() && (session != null && Id.isValid(session.getUserId()));
  }

  /**
   * Checks whether the new fingerprint matches the one stored on the session.
   *
   * @param session the session to check
   * @param newFingerprint the new fingerprint generated for this user/session
   * @return true if the fingerprints match
   */
  public boolean validFingerprint(BbSession session, String newFingerprint)
  {
    // Assumes a BbSessionImpl; any other BbSession throws ClassCastException.
    String oldFingerprint = ((BbSessionImpl) session).getFingerprint();
    return (newFingerprint.equals(oldFingerprint));
  }

  /**
   * Generate a fingerprint for the given request
   */
  public String constructFingerprint(HttpServletRequest request)
  {
    Content content = getFingerprintContentSetting();
    String ipStr = request.getRemoteAddr();

    // Only addresses that match the pattern are compared; anything else, such as an IPv6 address,
    // is kept as is.
    if (isIpFilteringEnabled())
    {
      Matcher m = IP_PATTERN.matcher(ipStr);
      if (m.matches())
      {
        // Read the IP into a single long for easy processing
        long p1 = Long.parseLong(m.group(1));
        long p2 = Long.parseLong(m.group(2));
        long p3 = Long.parseLong(m.group(3));
        long p4 = Long.parseLong(m.group(4));
        long ip = p4 + (p3 << 8) + (p2 << 16) + (p1 << 24);

        for (Map.Entry<Long, Integer> entry : _ignoredIpSubnets.entrySet())
        {
          if ((ip >> entry.getValue()) == (entry.getKey() >> entry.getValue()))
          {
            // An ignored address adds nothing to the fingerprint, so clients that change address
            // inside these ranges keep the same fingerprint.
            ipStr = "";
            break;
          }
        }
      }
    }

    StringBuilder fingerprintBuilder = new StringBuilder(FP_SECRET);
    switch (content)
    {
      case ip:
        fingerprintBuilder.append(ipStr);
        break;
      case userAgent:
        // A missing header is added as the text "null".
        fingerprintBuilder.append(request.getHeader(USER_AGENT_HEADER));
        break;
      case ipAndUserAgent:
        fingerprintBuilder.append(ipStr);
        fingerprintBuilder.append(request.getHeader(USER_AGENT_HEADER));
        break;
      default:
        break;
    }

    // The hash always includes the "fp" prefix.
    return SecurityUtil.getHashValue(fingerprintBuilder.toString());
  }

  public boolean isFingerprintingEnabled()
  {
    // Enabled unless the registry says otherwise.
    return SystemRegistryUtil.getBoolean(SessionFingerprintHelper.ENABLED_KEY, true);
  }

  public void setFingerprintingEnabled(boolean fingerprintingEnabled)
  {
    SystemRegistryUtil.setBoolean(SessionFingerprintHelper.ENABLED_KEY, fingerprintingEnabled);
  }

  public Content getFingerprintContentSetting()
  {
    // Defaults to userAgent; an unknown stored name makes valueOf throw IllegalArgumentException.
    return Content.valueOf(SystemRegistryUtil.getPersistentString(SessionFingerprintHelper.CONTENT_KEY, Content.userAgent.name()));
  }

  public void setFingerprintContentSetting(Content content)
  {
    SystemRegistryUtil.setString(SessionFingerprintHelper.CONTENT_KEY, content.name());
  }

  public Action getFingerprintActionSetting()
  {
    // Defaults to log; an unknown stored name throws in the same way.
    return Action.valueOf(SystemRegistryUtil.getPersistentString(SessionFingerprintHelper.ACTION_KEY, Action.log.name()));
  }

  public void setFingerprintActionSetting(Action action)
  {
    SystemRegistryUtil.setString(SessionFingerprintHelper.ACTION_KEY, action.name());
  }

  public boolean isIpFilteringEnabled()
  {
    return SystemRegistryUtil.getBoolean(SessionFingerprintHelper.FILTER_KEY, false);
  }

  public void setIpFilteringEnabled(boolean ipFilteringEnabled)
  {
    SystemRegistryUtil.setBoolean(SessionFingerprintHelper.FILTER_KEY, ipFilteringEnabled);
  }
}
