/*
 * Decides whether a security event type is logged by asking the log manager for its logger: it is
 * logged exactly when a logger exists and reports a non-null log name.
 */
package blackboard.platform.security.event;

import blackboard.platform.security.event.log.SecurityEventLogManager;
import blackboard.platform.security.event.log.SecurityEventLogger;

/**
 * Provides configuration/management facilities for SecurityEvent/SecurityEventType handling.
 *
 */
public class SecurityEventConfig
{
  public static boolean logEvent(SecurityEventType eventType)
  {
    return null != getLogFileName(eventType);
  }

  public static String getLogFileName(SecurityEventType eventType)
  {
    SecurityEventLogger logger = SecurityEventLogManager.Factory.getInstance().getLogger(eventType);
    if (null != logger)
      return logger.getLogName();
    return null;
  }
}
