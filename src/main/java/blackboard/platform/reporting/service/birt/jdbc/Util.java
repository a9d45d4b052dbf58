package blackboard.platform.reporting.service.birt.jdbc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace logging of the JDBC wrappers; this code runs inside BIRT, outside the platform's logs, so
 * it writes to java.util.logging at FINE level.
 */
final class Util
{
  /**
   * The logger is named after the package, so one logging setting covers all the JDBC wrappers.
   */
  private static final Logger LOG = Logger.getLogger(Util.class.getPackage().getName());

  private Util()
  {
  }

  static void log(String message)
  {
    // FINE is below the default logging level, so these messages appear only when that level is
    // lowered.
    LOG.log(Level.FINE, message);
  }
}
