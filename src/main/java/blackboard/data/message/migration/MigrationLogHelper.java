/*
 * Static helpers that send warnings and errors to the platform log service. Each text gets the
 * same leading tag, so migration entries can be found together.
 */
package blackboard.data.message.migration;

import blackboard.platform.log.LogServiceFactory;

public class MigrationLogHelper {
  /**
   * Prepended as is, so the caller's text follows directly after the space.
   */
  private static final String LOG_MSG_PREFIX = "Course Message Migration: ";

  public static void logWarning(String msg) {
    LogServiceFactory.getInstance().logWarning(prefixMsg(msg));
  }

  private static String prefixMsg(String msg) {
    return LOG_MSG_PREFIX + msg;
  }

  public static void logError(String msg, Throwable t) {
    LogServiceFactory.getInstance().logError(prefixMsg(msg), t);
  }

  public static void logError(String msg) {
    LogServiceFactory.getInstance().logError(prefixMsg(msg));
  }

}
