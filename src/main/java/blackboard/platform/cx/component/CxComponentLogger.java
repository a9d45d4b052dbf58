package blackboard.platform.cx.component;

/**
 * Log of a course copy, export or import, to which components write what they did.
 */
public interface CxComponentLogger
{
  void logInfo(String message);

  void logWarning(String message);

  /**
   * Only errors carry a Throwable; info and warning entries are messages alone.
   */
  void logError(String message, Throwable error);
}
