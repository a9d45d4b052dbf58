package blackboard.platform.monitor.impl;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

/**
 * Utility class. Provides calling context override access to the
 * monitoring mechanism. Allow for calling code, notably producers
 * of monitoring events, to indicate they are the source of monitoring
 * event generation.  Consumers can use this to alter their behavior
 * accordingly.
 *
 */
public final class MonitorOverride {
  /**
   * Private constructor. Prevent instantiation of this
   * utility class.
   */
  private MonitorOverride() {
    // does nothing
  }

  /**
   * Allows the caller to log a message within the scope of the
   * override.
   *
   * @param message to be loggied
   * @param throwable Throwable to be logged
   * @param verbosity of the log
   */
  public static final void log(final String message, final Throwable throwable, final LogService.Verbosity verbosity) {
    // Logging runs inside the override so that any log monitor reacting to this message sees
    // isMonitoring false and does not fire again, avoiding a feedback loop.
    MonitorOverride.execute(new Runnable() {
      public void run() {
        LOG.log(message, throwable, verbosity);
      }
    });
  }

  /**
   * Returns true unless the call is made within a monitor override
   *
   * @return true if no override is active for the current thread
   */
  public static final boolean isMonitoring() {
    // Inheritable, so threads started inside an override also report false.
    return OVERRIDE.get() == null;
  }

  /**
   * Execute a runnable instance in the scope of the override.
   *
   * @param runnable instance to be run
   */
  public static void execute(Runnable runnable) {
    // The token is removed in finally even if the runnable throws, so the thread does not stay
    // overridden.
    try {
      OVERRIDE.set(OVERRIDE_TOKEN);
      runnable.run();
    } finally {
      // Nested execute calls are not counted: the inner call's finally ends the override for the
      // rest of the outer runnable too.
      OVERRIDE.remove();
    }
  }
  /**
   *
   * Internal override token, object is only used as a reference
   * as it's value is not important.
   */
  private static final Object OVERRIDE_TOKEN = new Object();

  /**
   * Thread local which holds the override token
   */
  private static final InheritableThreadLocal<Object> OVERRIDE = new InheritableThreadLocal<Object>();

  private static final Log LOG = LogServiceFactory.getInstance().getDefaultLog();
}
