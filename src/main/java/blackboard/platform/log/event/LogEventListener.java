package blackboard.platform.log.event;

/**
 * This can be implemented by Blackboard extensions so that they receive a callback when a log event is fired. Extensions use the hook by defining
 * <pre>
 *   &lt;extension-point-implementation extension-point="blackboard.platform.logEventListener"
 *       implementor="com.my.class" name="..." description="..." /&gt;
 * </pre>
 */
public interface LogEventListener
{
  /**
   * Key used to look up listener implementations in the extension registry; it must match the
   * extension-point attribute that extensions declare.
   */
  String EXTENSION_POINT = "blackboard.platform.logEventListener";

  /**
   * This is called on log events as they occur.
   * Implementations should try to minimize the time spent in this call.
   * @param event the event logged
   * @return true if the event was captured
   */
  boolean onLogEvent(LogEvent event);
}
